package com.zenrano.perfectmoods;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

/**
 * Subclass that runs checkConfig on a background executor instead of the calling thread.
 */
public final class RadiokingAutoService_
    extends RadiokingAutoService
{

    @Override
    public void checkConfig() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    RadiokingAutoService_.super.checkConfig();
                } catch (Throwable e) {
                    // Errors thrown in the background task are passed to the default uncaught
                    // handler, so they behave like a crash on that thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static RadiokingAutoService_.IntentBuilder_ intent(Context context) {
        return new RadiokingAutoService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<RadiokingAutoService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, RadiokingAutoService_.class);
        }

    }

}
