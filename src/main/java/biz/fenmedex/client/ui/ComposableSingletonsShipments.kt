/*
 * Keeps one lazy-list item content as a shared value: a bold, muted heading padded 8 dp above.
 */
package biz.fenmedex.client.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsShipments {
    /**
     * The LazyItemScope receiver limits this content to lazy list items; tr gets three label
     * variants and returns the displayed string.
     */
    internal val deliveredHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            tr(
                "Gowşurylan",
                "Доставленные",
                "已送达",
            ),
            color = Muted,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
