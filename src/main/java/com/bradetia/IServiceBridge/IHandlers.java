/*
 * Groups callback interfaces for UI listeners: four report a change through a single onChange, and
 * the notes-tabs handler has one method per note kind.
 */
package com.bradetia.IServiceBridge;

public interface IHandlers {

    static interface InternetStatusHandler {
        public void onChange();
    }

    static interface JTRefreshStatusHandler {
        public void onChange();
    }

    static interface PSKCLCRefreshStatusHandler {
        public void onChange();
    }

    static interface JobNotesIndicatorHandler {
        public void onChange(boolean willShow);
    }

    static interface JobNotesTabsIndicatorHandler {
        public void onChangePrivate(boolean willShow);

        public void onChangeInvoice(boolean willShow);

        public void onChangeWorkOrder(boolean willShow);
    }

}
