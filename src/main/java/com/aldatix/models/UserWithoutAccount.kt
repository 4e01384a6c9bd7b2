/*
 * Stores a user record in Realm and can also be filled by Gson from a JSON array. It gives a
 * selection list its name as the overline and its code as the title.
 */
package com.aldatix.models

import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class UserWithoutAccount: RealmObject, RecyclerViewSelectionAdapter.SectionData {
    @PrimaryKey
    @SerializedName("id")
    lateinit var userId: String
    @SerializedName("code")
    lateinit var code: String
    @SerializedName("name")
    lateinit var name: String

    /**
     * Every lateinit field starts as an empty string, so reading one before a parse or a Realm
     * load does not throw.
     */
    constructor() {
        userId = ""
        code = ""
        name = ""
    }

    override val overLine: String get() = name
    override val title: String get() = code

    companion object {
        @JvmStatic
        fun parseFromJson(json: String): List<UserWithoutAccount> {
            return Gson().fromJson(json, object : TypeToken<List<UserWithoutAccount>>() {}.type)
        }
    }
}
