/*
 * Display data for one settings row; strings pairs the title resource with the text.
 */
package com.velvenix.liveev.car

internal data class CarSettingsRowView(
    val row: CarSettingsRow,
    val titleRes: Int,
    val text: String?,
    val checked: Boolean?,
) {
    val strings: Pair<Int, String?>
        get() = titleRes to text
}
