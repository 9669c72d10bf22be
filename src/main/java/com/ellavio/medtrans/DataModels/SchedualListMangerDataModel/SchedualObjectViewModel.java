/*
 * Inflates one schedule row layout and keeps references to its text views and buttons, so
 * SchedualObjectDataModel can fill in text and attach click handlers.
 */
package com.ellavio.medtrans.DataModels.SchedualListMangerDataModel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellavio.medtrans.R;

public class SchedualObjectViewModel {

    public TextView org_apptime;
    public TextView callIdTV;
    public TextView patientNameTV;
    public TextView pickUpTimeTV;
    public TextView dateTv;
    public TextView addressTV;
    public ImageButton mapIB;
    public ImageButton callDetailesIM;

    public View schedualRowView;

    public SchedualObjectViewModel(Context context) {

        LayoutInflater li = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a null parent, the row is not attached to anything and the root's layout_
        // attributes are ignored. The caller places schedualRowView into a container.
        schedualRowView = li.inflate(R.layout.infalte_call_roe_view_layout, null);
        initView();
    }

    /**
     * Must run after inflation, because each lookup searches schedualRowView. An id that is absent
     * from the layout leaves its field null.
     */
    private void initView() {
        org_apptime = schedualRowView.findViewById(R.id.org_apptime);
        callIdTV = schedualRowView.findViewById(R.id.callIdTV);
        patientNameTV = schedualRowView.findViewById(R.id.patientNameTV);
        pickUpTimeTV = schedualRowView.findViewById(R.id.pickUpTimeTV);
        dateTv = schedualRowView.findViewById(R.id.dateTv);
        addressTV = schedualRowView.findViewById(R.id.addressTV);
        mapIB = schedualRowView.findViewById(R.id.mapIB);
        callDetailesIM = schedualRowView.findViewById(R.id.callDetailesIM);
    }
}
