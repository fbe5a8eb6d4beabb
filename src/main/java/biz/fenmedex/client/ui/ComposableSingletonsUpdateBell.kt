/*
 * Holds two composable row contents as shared values, each showing a plain text label that tr
 * builds from three variant strings.
 */
package biz.fenmedex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUpdateBell {
    internal val updateLabel: @Composable RowScope.() -> Unit = {
        Text(
            tr(
                "Täzele",
                "Обновить",
                "更新",
            )
        )
    }

    /**
     * Like updateLabel, this text keeps Text's default color and weight.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            tr("Ýap", "Закрыть", "关闭")
        )
    }
}
