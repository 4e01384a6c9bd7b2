/*
 * Realm-stored category tree in which each category lists its children and gets its parents
 * through a backlink. Visible items belong to a category through their subCategoryId. The counting
 * methods combine these links into a localized summary of items and non-empty subcategories.
 * getParentPath walks the backlinks up to a top-level category to build a path.
 */
package com.aldatix.models;

import com.aldatix.managers.AppLocalizations;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

public class Category extends RealmObject {
    @PrimaryKey
    public String id;
    public String name;

    public String visualUrl;
    
    // Used for sorting categories
    public int sortOrder;

    public int itemCount;

    /**
     * A null flag counts as not hidden.
     */
    public Boolean getHidden() {
        if(isHidden == null) {
            return false;
        } else {
            return isHidden;
        }
    }

    public Boolean isHidden = false;
    public RealmList<Category> subCategories;

    public String realmGet$id() {
        return id;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$visualUrl() {
        return visualUrl;
    }

    public Boolean realmGet$isHidden() {
        return isHidden;
    }

    public void realmSet$isHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }

    public RealmList<Category> realmGet$subCategories() {
        return subCategories;
    }

    /**
     * A category counts as top-level when the backlink is unavailable or first() throws; Realm's
     * first() throws on empty results, so a category with no parents lands in the catch and
     * returns true.
     */
    public Boolean getIsMain() {
        if(parentCategories == null) {
            return true;
        } else{
            try {
                if (parentCategories.first() == null) {
                    return false;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return true;
            }
        }
    }

    /**
     * Only visible items whose subCategoryId equals this id, in ascending sortOrder.
     */
    public RealmResults<Item> getItems(Realm inRealm) {
        return inRealm.where(Item.class)
                .equalTo("subCategoryId", this.id).and()
                .equalTo("isHidden", false)
                .sort("sortOrder", Sort.ASCENDING)
                .findAll();
    }

    /**
     * Example: no subcategories and 4 items give "4 Items"; 4 items and 2 non-empty subcategories
     * give " 4 Items\n 2 Categories". Item and category words are localized.
     */
    public String getSubDescription(Realm inRealm) {
        StringBuilder result = new StringBuilder();

        if(this.subCategories.size() == 0) {
            return result.append(getItems(inRealm).size()).append(" ").append(AppLocalizations.get("Items")).toString();
        } else if (getItems(inRealm).size() > 0) {
            return " " + getItems(inRealm).size() + " " + AppLocalizations.get("Items") + "\n "
                + getSubCategorySize(inRealm) + " " + AppLocalizations.get("Categories");
        } else {
            return "" + getSubCategorySize(inRealm) + " " + AppLocalizations.get("Categories");
        }
    }

    /**
     * Counts visible subcategories that hold at least one visible item or have children of their
     * own; empty ones are left out.
     */
    public int getSubCategorySize(Realm inRealm) {
        int size = 0;

        RealmResults<Category> subCategories = this.subCategories
                .where()
                .equalTo("isHidden", false)
                .findAll();

        for(Category category : subCategories) {
            if(category.getItems(inRealm).size() > 0 || category.subCategories.size() > 0) {
                size++;
            }
        }

        return size;
    }

    @LinkingObjects("subCategories")
    public final RealmResults<Category> parentCategories = null;

    /**
     * Prepends the first parent's name at each level. Example: category "C3" under "B" under
     * top-level "A" yields "A > B > C3". Only the first parent is followed when there are several.
     */
    public String getParentPath(Category inCategory, String currentPath) {
        if(currentPath == null) {
            currentPath = inCategory.id;
        }

        if(!inCategory.getIsMain() && inCategory.parentCategories.first() != null) {
            currentPath = inCategory.parentCategories.first().name + " > " + currentPath;
            currentPath = getParentPath(inCategory.parentCategories.first(), currentPath);
        }

        return currentPath == null ? inCategory.id : currentPath;
    }
}
