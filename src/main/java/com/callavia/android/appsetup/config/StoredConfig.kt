package com.callavia.android.appsetup.config

/**
 * The parsed form of a stored config string. It parses on first use and again whenever the stored
 * string has changed, so a config saved at launch replaces whatever was read before it.
 */
internal class StoredConfig<T>(private val read: () -> String, private val parse: (String) -> T) {
    private var raw: String? = null
    private var parsed: T? = null

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun get(): T {
        val current = read()
        if (raw == null || current != raw) {
            parsed = parse(current)
            raw = current
        }
        return parsed as T
    }
}
