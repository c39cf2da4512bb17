/*
 * A host passes only if, after lowercasing, it exactly equals an entry; null or blank hosts fail.
 */
package com.daltabex.app.updater

object ApprovedUpdateHosts {
    val HOSTS = setOf("penwise.example", "www.penwise.example")

    fun isApprovedHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        return HOSTS.contains(host.lowercase())
    }
}
