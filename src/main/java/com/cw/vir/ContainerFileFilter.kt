/*
 * Selects which picker title createContainerPickerIntent shows.
 */
package com.cw.vir

enum class ContainerFileFilter {
    INSTALL_PACKAGE,
    APK,
}
