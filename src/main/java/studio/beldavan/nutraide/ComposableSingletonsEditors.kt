/*
 * Supplies fixed icon and label content for the editor screens as lambdas stored once on a
 * singleton object. Callers pass the same lambda instance on every recomposition instead of
 * building a new one each time. Receiver types are chosen to fit the slots they fill: RowScope for
 * button content and LazyItemScope for a lazy list item. No state is shared and no call order is
 * required.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the editor screens.
object ComposableSingletonsEditors {

    /**
     * The content description lets accessibility services announce the icon; it is read through t
     * on each composition.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Close,
            contentDescription = t(R.string.close)
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this lambda can be
     * passed straight in as content.
     */
    internal val saveButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.save)) }

    internal val removeTextButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.remove)) }

    /**
     * The LazyItemScope receiver lets this lambda be passed directly as the content of a lazy list
     * item.
     */
    internal val recipesHeading: @Composable LazyItemScope.() -> Unit =
        { Heading(t(R.string.recipes)) }

    internal val addRecipeButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.add_recipe)) }

    internal val importRecipeButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.import_recipe)) }

    internal val openRecipeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.ChevronRight,
            contentDescription = t(R.string.open_recipe)
        )
    }

    internal val fetchButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.fetch)) }

    internal val choosePhotoButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.choose_photo)) }

    internal val takePhotoButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.take_photo)) }

    internal val enterManuallyButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.enter_manually)) }

    internal val recipePhotoDiscardButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.recipe_photo_discard)) }

    /**
     * This icon reads the same string as the remove button labels, so screen readers announce both
     * controls the same way.
     */
    internal val removeIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Outlined.RemoveCircleOutline,
                contentDescription = t(R.string.remove)
            )
        }

    internal val addIngredientButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.add_ingredient)) }

    /**
     * This lambda has the same body as removeTextButtonText but is a separate instance, so editing
     * one leaves the other unchanged.
     */
    internal val removeIngredientTextButtonText: @Composable RowScope.() -> Unit =
        { Text(t(R.string.remove)) }

}
