package com.aldatix.models;

import com.aldatix.R;
import com.aldatix.managers.AppLocalizations;
import com.aldatix.managers.BasketManager;
import com.aldatix.shared.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_aldatix_models_ItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.text.DecimalFormat;

public class Item extends RealmObject implements com_aldatix_models_ItemRealmProxyInterface {
    public final static String PrimaryKey = "id";


    public static RealmQuery<Item> getItemQuery(Realm mRealm, String id, boolean showHiddenItems) {
        RealmQuery<Item> mQuery = mRealm.where(Item.class)
                .equalTo("id", id);
        if (!showHiddenItems)
            mQuery = mQuery.and().equalTo("isHidden", false);

        return mQuery;
    }

    public static RealmQuery<Item> getItemsQuery(Realm mRealm, boolean showHiddenItems) {
        RealmQuery<Item> mQuery = mRealm.where(Item.class);
        if (!showHiddenItems)
            mQuery = mQuery.and().equalTo("isHidden", false);

        return mQuery;
    }

    @PrimaryKey
    public String id;
    public String categoryId;
    public String subCategoryId;
    public String name;
    public String description;
    public String baseUnitOfMeasure;
    public String salesunitOfMeasure;
    public boolean isHidden;
    public boolean isLiked;
    public double cost;
    public Boolean hasDeposit;
    public Boolean isDeposit;
    public int inventoryStatus;
    public int inventoryQuantity;
    @Ignore
    private String inventoryTxt;
    @Ignore
    private String mesaurementDescriptionTxt;
    public UnitOfMeasure objBaseUnitOfMeasure;
    public UnitOfMeasure objSalesunitOfMeasure;
    public RealmList<UnitOfMeasure> itemUnitOfMeasures;
    public RealmList<Visual> itemVisuals;
    public double vatPercentage;
    public Boolean soldToCustomer;
    public Boolean isDeleted;
    public Boolean qtyInKgFrom128Ean;
    public String isCampaign;
    public String search;
    public String searchDescription;
    public int sortOrder;
    @Ignore
    private String itemVisual;
    public Boolean isNew;


    public Item() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        inventoryTxt = null;
        this.mesaurementDescriptionTxt = null;
        itemVisual = null;
        realmSet$isLiked(false);
    }

    public int getInventoryStatusColor() {
        if (Utils.getAppSetting().getInventoryStatusType() != 2)
            return R.color.colorTransparent;

        if (realmGet$inventoryStatus() == 1)
            return R.color.colorGreen;

        if (realmGet$inventoryStatus() == 2)
            return R.color.colorYellow;

        if (realmGet$inventoryStatus() == 3 && realmGet$inventoryQuantity() <= 0)
            return R.color.colorRed;

        return R.color.colorTransparent;

    }

    public Boolean getSoldToCustomer() {
        if (realmGet$soldToCustomer() == null)
            return false;

        return realmGet$soldToCustomer();
    }

    public void setSearch() {
        realmSet$search(Utils.getNormalizedString(realmGet$name()) + " " + realmGet$id());
    }


    public String getVisual() {
        if (itemVisual != null)
            return itemVisual;

        if (realmGet$itemVisuals() != null) {
            Visual visual = realmGet$itemVisuals().where().equalTo("isMain", true).findFirst();
            if (visual != null && visual.realmGet$url() != null)
                return itemVisual = visual.realmGet$url();
        }
        return itemVisual = "placeholder-300x300.png";
    }


    public String getInventoryTxt() {
        if (inventoryTxt != null)
            return inventoryTxt;

        if (Utils.getAppSetting().getInventoryStatusType() == 0)
            return this.inventoryTxt = "";

        if (Utils.getAppSetting().getInventoryStatusType() == 2) {
            switch (realmGet$inventoryStatus()) {
                case 1:
                    return AppLocalizations.get("OnStock");
                case 2:
                    return AppLocalizations.get("Limited");
                case 3:
                    return AppLocalizations.get("InTransit");
            }
            return "";
        }

        StringBuilder inventoryTxtSb = new StringBuilder("");

        DecimalFormat df = new DecimalFormat("#.##");

        inventoryTxtSb.append(df.format((double) realmGet$inventoryQuantity() / (double) realmGet$objSalesunitOfMeasure().realmGet$quantityPer()));
        inventoryTxtSb.append(" ");
        inventoryTxtSb.append(realmGet$objSalesunitOfMeasure().realmGet$name());

        if (realmGet$objBaseUnitOfMeasure() != null && !realmGet$objSalesunitOfMeasure().realmGet$code().equals(realmGet$objBaseUnitOfMeasure().realmGet$code())) {
            inventoryTxtSb.append(" / ");
            inventoryTxtSb.append(df.format((double) realmGet$inventoryQuantity() / (double) realmGet$objBaseUnitOfMeasure().realmGet$quantityPer()));
            inventoryTxtSb.append(" ");
            inventoryTxtSb.append(realmGet$objBaseUnitOfMeasure().realmGet$name());
        }

        return this.inventoryTxt = inventoryTxtSb.toString();
    }

    public String getMesaurementDescription() {
        if (this.mesaurementDescriptionTxt != null)
            return this.mesaurementDescriptionTxt;

        StringBuilder mDescTxtSb = new StringBuilder("");

        if (getBaseUnitOfMeasure().realmGet$code().equals(realmGet$objSalesunitOfMeasure().realmGet$code()))
            mDescTxtSb.append(realmGet$objSalesunitOfMeasure().realmGet$name());
        else {
            mDescTxtSb.append("1 ").append(realmGet$objSalesunitOfMeasure().realmGet$name());
            mDescTxtSb.append(" (");
            mDescTxtSb.append(Utils.getDoubleToShow(realmGet$objSalesunitOfMeasure().realmGet$quantityPer().doubleValue()))
                    .append(" x ");
            mDescTxtSb.append(getBaseUnitOfMeasure().realmGet$name());
            mDescTxtSb.append(")");
        }
        return this.mesaurementDescriptionTxt = mDescTxtSb.toString();
    }

    public UnitOfMeasure getBaseUnitOfMeasure() {
        if (realmGet$objBaseUnitOfMeasure() != null)
            return realmGet$objBaseUnitOfMeasure();

        UnitOfMeasure uom = realmGet$itemUnitOfMeasures().where().equalTo("code", realmGet$baseUnitOfMeasure()).findFirst();

        if (uom != null)
            return uom;
        else
            return getSalesUnitOfMeasure();
    }

    public UnitOfMeasure getSalesUnitOfMeasure() {
        if (realmGet$objSalesunitOfMeasure() != null)
            return realmGet$objSalesunitOfMeasure();

        return realmGet$itemUnitOfMeasures().where().equalTo("code", realmGet$salesunitOfMeasure()).findFirst();
    }

    public UnitOfMeasure getBaseUnitOfMeasureForUpdate() {
        return realmGet$itemUnitOfMeasures().where().equalTo("code", realmGet$baseUnitOfMeasure()).findFirst();
    }

    public UnitOfMeasure getSalesUnitOfMeasureForUpdate() {
        return realmGet$itemUnitOfMeasures().where().equalTo("code", realmGet$salesunitOfMeasure()).findFirst();
    }

    public String getPriceForUnits() {
        if (!(Utils.getUser().isPriceAllowed && Utils.getUser().getShowPrice()))
            return "--";

        if (getBaseUnitOfMeasure().realmGet$code().equals(realmGet$objSalesunitOfMeasure().realmGet$code()))
            return Utils.getMoney(realmGet$objSalesunitOfMeasure().realmGet$price());
        else
            return Utils.getMoney(realmGet$objSalesunitOfMeasure().realmGet$price()) + " / " + Utils.getMoney(getBaseUnitOfMeasure().realmGet$price());
    }

    public Boolean isUnderCost(double basePrice, UnitOfMeasure uom) {
        if (realmGet$cost() <= 0) return false;

        if (basePrice <= 0) return false;

        boolean isBelowCost = Utils.isSalesPerson() &&
                Utils.getAppSetting().underCostReasonAllowed &&
                basePrice < this.realmGet$cost();

        if (!isBelowCost) return false;

        if (Utils.getAppSetting().splitSalesLinesEnabled) return true;


        if (BasketManager.getIndexOfItem(this, uom) == BasketManager.IndexNotFound) return true;


        return false;
    }

    public boolean getHidden() {
        return realmGet$isHidden();
    }

    public void setHidden(boolean hidden) {
        realmSet$isHidden(hidden);
    }

    public RealmList<UnitOfMeasure> getItemUnitOfMeasures() {
        return realmGet$itemUnitOfMeasures();
    }

    public String getVatPercentageStr() {
        return " %" + realmGet$vatPercentage();
    }

    @Override
    public String realmGet$baseUnitOfMeasure() {
        return baseUnitOfMeasure;
    }

    @Override
    public String realmGet$categoryId() {
        return categoryId;
    }

    @Override
    public double realmGet$cost() {
        return cost;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public Boolean realmGet$hasDeposit() {
        return hasDeposit;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public int realmGet$inventoryQuantity() {
        return inventoryQuantity;
    }

    @Override
    public int realmGet$inventoryStatus() {
        return inventoryStatus;
    }

    @Override
    public String realmGet$isCampaign() {
        return isCampaign;
    }

    @Override
    public Boolean realmGet$isDeleted() {
        return isDeleted;
    }

    @Override
    public Boolean realmGet$isDeposit() {
        return isDeposit;
    }

    @Override
    public boolean realmGet$isHidden() {
        return isHidden;
    }

    @Override
    public boolean realmGet$isLiked() {
        return isLiked;
    }

    @Override
    public Boolean realmGet$isNew() {
        return isNew;
    }

    @Override
    public RealmList<UnitOfMeasure> realmGet$itemUnitOfMeasures() {
        return itemUnitOfMeasures;
    }

    @Override
    public RealmList<Visual> realmGet$itemVisuals() {
        return itemVisuals;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public UnitOfMeasure realmGet$objBaseUnitOfMeasure() {
        return objBaseUnitOfMeasure;
    }

    @Override
    public UnitOfMeasure realmGet$objSalesunitOfMeasure() {
        return objSalesunitOfMeasure;
    }

    @Override
    public Boolean realmGet$qtyInKgFrom128Ean() {
        return qtyInKgFrom128Ean;
    }

    @Override
    public String realmGet$salesunitOfMeasure() {
        return salesunitOfMeasure;
    }

    @Override
    public String realmGet$search() {
        return search;
    }

    @Override
    public String realmGet$searchDescription() {
        return searchDescription;
    }

    @Override
    public Boolean realmGet$soldToCustomer() {
        return soldToCustomer;
    }

    @Override
    public int realmGet$sortOrder() {
        return sortOrder;
    }

    @Override
    public String realmGet$subCategoryId() {
        return subCategoryId;
    }

    @Override
    public double realmGet$vatPercentage() {
        return vatPercentage;
    }

    @Override
    public void realmSet$baseUnitOfMeasure(String baseUnitOfMeasure) {
        this.baseUnitOfMeasure = baseUnitOfMeasure;
    }

    @Override
    public void realmSet$categoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public void realmSet$cost(double cost) {
        this.cost = cost;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$hasDeposit(Boolean hasDeposit) {
        this.hasDeposit = hasDeposit;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$inventoryQuantity(int inventoryQuantity) {
        this.inventoryQuantity = inventoryQuantity;
    }

    @Override
    public void realmSet$inventoryStatus(int inventoryStatus) {
        this.inventoryStatus = inventoryStatus;
    }

    @Override
    public void realmSet$isCampaign(String isCampaign) {
        this.isCampaign = isCampaign;
    }

    @Override
    public void realmSet$isDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public void realmSet$isDeposit(Boolean isDeposit) {
        this.isDeposit = isDeposit;
    }

    @Override
    public void realmSet$isHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    @Override
    public void realmSet$isLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    @Override
    public void realmSet$isNew(Boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public void realmSet$itemUnitOfMeasures(RealmList<UnitOfMeasure> itemUnitOfMeasures) {
        this.itemUnitOfMeasures = itemUnitOfMeasures;
    }

    @Override
    public void realmSet$itemVisuals(RealmList<Visual> itemVisuals) {
        this.itemVisuals = itemVisuals;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$objBaseUnitOfMeasure(UnitOfMeasure objBaseUnitOfMeasure) {
        this.objBaseUnitOfMeasure = objBaseUnitOfMeasure;
    }

    @Override
    public void realmSet$objSalesunitOfMeasure(UnitOfMeasure objSalesunitOfMeasure) {
        this.objSalesunitOfMeasure = objSalesunitOfMeasure;
    }

    @Override
    public void realmSet$qtyInKgFrom128Ean(Boolean qtyInKgFrom128Ean) {
        this.qtyInKgFrom128Ean = qtyInKgFrom128Ean;
    }

    @Override
    public void realmSet$salesunitOfMeasure(String salesunitOfMeasure) {
        this.salesunitOfMeasure = salesunitOfMeasure;
    }

    @Override
    public void realmSet$search(String search) {
        this.search = search;
    }

    @Override
    public void realmSet$searchDescription(String searchDescription) {
        this.searchDescription = searchDescription;
    }

    @Override
    public void realmSet$soldToCustomer(Boolean soldToCustomer) {
        this.soldToCustomer = soldToCustomer;
    }

    @Override
    public void realmSet$sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public void realmSet$subCategoryId(String subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    @Override
    public void realmSet$vatPercentage(double vatPercentage) {
        this.vatPercentage = vatPercentage;
    }
}
