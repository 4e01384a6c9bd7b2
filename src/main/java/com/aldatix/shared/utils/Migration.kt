/*
 * Upgrades a Realm database schema in place through the dynamic API, but only when the stored
 * schema version is below 15. One migrate pass creates the Address and UserWithoutAccount classes
 * if they are absent, then adds, renames or retypes fields on classes that already exist. Each
 * change is guarded by a presence check, so a schema that is already partly migrated skips the
 * steps that are done. A field's type is changed through a temporary field: add it, copy every row
 * into it with transform, drop the old field, then rename the temporary one.
 */
package com.aldatix.shared.utils

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmFieldType
import io.realm.RealmMigration
import io.realm.RealmObjectSchema
import io.realm.RealmSchema

/**
 * Every Migration instance is equal to every other and shares one hash, so objects holding
 * separate instances, such as Realm configurations, don't differ because of the migration.
 */
class Migration : RealmMigration {
    /**
     * Runs the callback with the field name only when the class has that field; hasNotField below
     * is the inverse and guards additions.
     */
    private fun hasField(schema: RealmObjectSchema, fieldName: String, completion: (String) -> Unit) {
        if (schema.hasField(fieldName)) completion(fieldName)
    }

    private fun hasNotField(schema: RealmObjectSchema, fieldName: String, completion: (String) -> Unit) {
        if (!schema.hasField(fieldName)) completion(fieldName)
    }

    override fun hashCode(): Int {
        return Migration::class.java.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other != null && other is Migration
    }

    /**
     * The version check decides everything: an oldVersion of 14 runs every step, while 15 or
     * higher leaves the schema untouched.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema: RealmSchema? = realm.schema

        if (schema != null && oldVersion < 15) {
            // Address must exist before Customer.shipToAdresses is added further down, because
            // that list field links to it.
            if (schema.get("Address") == null) {
                val address = schema.create("Address")
                address?.addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                address?.addField("address", String::class.java)
                address?.addField("city", String::class.java)
                address?.addField("code", String::class.java)
                address?.addField("country", String::class.java)
                address?.addField("countryRegionCode", String::class.java)
                address?.addField("mail", String::class.java)
                address?.addField("name", String::class.java)
                address?.addField("phone", String::class.java)
                address?.addField("postCode", String::class.java)
            }

            if (schema.get("UserWithoutAccount") == null) {
                val user = schema.create("UserWithoutAccount")
                // Required string fields cannot hold null, so existing and new rows must always
                // supply code and name.
                user?.addField("code", String::class.java)?.setRequired("code", true)
                user?.addField("name", String::class.java)?.setRequired("name", true)
                user?.addField("userId", String::class.java, FieldAttribute.PRIMARY_KEY)
                    ?.setRequired("userId", true)
            }

            schema.get("LastPrice")?.apply {
                hasNotField(this, "type") { addField(it, Int::class.java) }
                hasNotField(this, "quantity") { addField(it, Double::class.java) }
                hasNotField(this, "unitCode") { addField("unitCode", String::class.java) }
            }

            schema.get("Item")?.apply {
                hasField(this, "vatPercentage") {
                    // Only an integer field is converted, so a stored 7 becomes 7.0; a field that
                    // is already double is left alone.
                    if (getFieldType(it) == RealmFieldType.INTEGER) {
                        // create temp field
                        addField("vatPercentage_tmp", Double::class.java)
                            .transform { obj -> obj.setDouble("vatPercentage_tmp", obj.getInt(it).toDouble()) }
                            .removeField(it)
                            .renameField("vatPercentage_tmp", it)
                    }
                }

                hasNotField(this, "isLiked") {
                    // The transform writes false into every existing row, so old items start out
                    // not liked.
                    addField(it, Boolean::class.java).transform { obj -> obj.setBoolean(it, false) }
                }

                hasNotField(this, "sortOrder") { addField(it, Int::class.java) }
                hasNotField(this, "isHidden") { addField(it, Boolean::class.java) }
            }

            schema.get("Customer")?.apply {
                hasNotField(this, "minimumOrderAmount") { addField(it, Double::class.java).setRequired(it, false) }
                hasNotField(this, "salesAreaCode") { addField(it, String::class.java) }
                // Creates a list of links to Address objects; this relies on the Address class
                // created at the top of this block.
                hasNotField(this, "shipToAdresses") { addRealmListField(it, schema.get("Address")) }
                hasNotField(this, "blockStatus") { addField(it, Int::class.java) }
                hasNotField(this, "showOnlyPriceGroupItems") { addField(it, Boolean::class.java) }
            }

            schema.get("CrossReference")?.apply {
                hasField(this, "unitOfMeasure") {
                    // Only the name changes to "UnitOfMeasure", so the stored values stay as they
                    // are.
                    renameField(it, "UnitOfMeasure")
                }
            }

            schema.get("SalesLine")?.apply {
                hasNotField(this, "note") { addField(it, String::class.java) }
            }

            schema.get("SalesHeader")?.apply {
                hasNotField(this, "shipToAddressCode") { addField(it, String::class.java) }
                hasNotField(this, "multiUserId") { addField(it, String::class.java) }
            }

            schema.get("User")?.apply {
                hasNotField(this, "isMultiUserAccount") { addField(it, Boolean::class.java) }
            }

            schema.get("UnitOfMeasure")?.apply {
                // Adds a list of links to Prices objects, which are retyped just below.
                hasNotField(this, "minimumQuantityPrices") { addRealmListField(it, schema.get("Prices")) }
            }

            schema.get("Prices")?.apply {
                hasField(this, "minimumQuantity") {
                    if (getFieldType(it) == RealmFieldType.STRING) {
                        // create temp field
                        addField("minimumQuantity_tmp", Double::class.java)
                            .setRequired("minimumQuantity_tmp", false)
                            .transform { obj -> obj.getString(it)?.takeIf { s -> s.isNotEmpty() }?.let { s -> obj.setDouble("minimumQuantity_tmp", s.toDouble()) } }
                            .removeField(it)
                            .renameField("minimumQuantity_tmp", it)
                    }
                }
            }
        }
    }
}
