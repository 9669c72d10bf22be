/*
 * Holds one shared schedule object so one part of the app can store a selected entry and another
 * can read it later. The value lives only in memory for the life of the process and is null until
 * the setter is first called.
 */
package com.ellavio.medtrans.SingletonClasses;

import com.ellavio.medtrans.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;

public class CallDetailSingleton
{
    private SchedualObjectDataModel schedualObjectDataModel;
    private static CallDetailSingleton callDetailSingleton;

    // Make constructor private so that this class cannot be
    // instantiated
    private CallDetailSingleton() {
    }

    // Get the only object available
    public static CallDetailSingleton getInstance()
    {
        // The instance is built on the first call, and every later call returns that same object.
        if(callDetailSingleton ==null)
        {
            callDetailSingleton =new CallDetailSingleton();
        }
        return callDetailSingleton;
    }

    public void setSchedualObjectDataModel(SchedualObjectDataModel schedualObjectDataModel)
    {
        this.schedualObjectDataModel =schedualObjectDataModel;
    }

    public SchedualObjectDataModel getSchedualObjectDataModel()
    {
        return schedualObjectDataModel;
    }

}
