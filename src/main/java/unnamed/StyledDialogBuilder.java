/*
 * Hands a theme resource straight to AlertDialog.Builder, so every dialog this builder creates
 * takes that theme.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Alert dialog builder whose dialog takes the given theme.
 */
public class StyledDialogBuilder extends AlertDialog.Builder
{
	public StyledDialogBuilder(Context context, int style)
	{
		super(context, style);
	}
}
