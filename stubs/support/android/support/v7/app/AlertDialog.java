// Stand-in for the Android support library's AlertDialog (not served by the reachable
// registries): the builder is the framework's AlertDialog.Builder, its chained setters typed to
// this builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog
{
    private AlertDialog()
    {
    }

    /**
     * In the support library, create() and show() return an android.support.v7.app.AlertDialog,
     * but here the inherited ones return the framework's android.app.AlertDialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder
    {
        public Builder(Context context)
        {
            super(context);
        }

        @Override
        public Builder setTitle(int titleId)
        {
            super.setTitle(titleId);
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message)
        {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setView(View view)
        {
            super.setView(view);
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            super.setPositiveButton(textId, listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            super.setNegativeButton(textId, listener);
            return this;
        }

        @Override
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            super.setOnCancelListener(listener);
            return this;
        }
    }
}
