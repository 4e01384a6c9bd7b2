package com.aldatix.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

// Parses the string using the reified generic type
inline fun <reified T> Gson.fromJson(string: String): T {
    return this.fromJson(string, object: TypeToken<T>(){}.type)
}
