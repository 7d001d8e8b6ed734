/*
 * Builds and parses text ids of the form kind:package:userId for app and xposed instances.
 */
package com.cw.vir

object ContainerIds {
    private val packagePattern = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*")

    fun app(packageName: String, userId: Int): String = encode("app", packageName, userId)
    fun xposed(packageName: String, userId: Int): String = encode("xposed", packageName, userId)
    fun parseApp(id: String): ContainerInstanceId = decode("app", id)
    fun parseXposed(id: String): ContainerInstanceId = decode("xposed", id)

    /**
     * Throws IllegalArgumentException for a package that fails the pattern or for a negative
     * userId.
     */
    private fun encode(kind: String, packageName: String, userId: Int): String {
        require(packageName.matches(packagePattern) && userId >= 0) { AppStrings.get(R.string.invalid_package_or_user) }
        return "$kind:$packageName:$userId"
    }

    private fun decode(kind: String, id: String): ContainerInstanceId {
        // With limit 3, "app:a.b:0:x" leaves "0:x" as the third part, which fails toIntOrNull and
        // is rejected.
        val parts = id.split(':', limit = 3)
        val userId = parts.getOrNull(2)?.toIntOrNull()
        // Re-encoding rejects non-canonical input: "app:a.b:007" parses to 7, but re-encodes as
        // "app:a.b:7". An invalid package or a negative user throws from encode with that message
        // instead.
        require(parts.size == 3 && parts[0] == kind && userId != null && id == encode(kind, parts[1], userId)) {
            AppStrings.get(R.string.invalid_container_id, id)
        }
        return ContainerInstanceId(parts[1], userId)
    }
}
