/*
 * Holds four composable row contents as single shared values, so every use gets the same lambda
 * instance; three reuse profileLambda1 to profileLambda3.
 */
package biz.fenmedex.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProfile {
    internal val lambda_1: @Composable RowScope.() -> Unit = profileLambda1

    internal val lambda_2: @Composable RowScope.() -> Unit = profileLambda2

    internal val lambda_3: @Composable RowScope.() -> Unit = profileLambda3

    /**
     * This is the only content built here: a muted text whose label is what tr returns from three
     * variant strings.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            tr(
                "Kabineti saýtda aç",
                "Открыть кабинет на сайте",
                "在网站打开账户",
            ),
            color = Muted,
        )
    }
}
