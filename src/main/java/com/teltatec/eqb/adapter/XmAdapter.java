/*
 * Shows a list of XmBean projects in a RecyclerView, each row inflated from xm_item with four text
 * views filled with company name, finish time, project type and project name. Updata swaps in a
 * whole new list and redraws every row.
 */
package com.teltatec.eqb.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltatec.eqb.R;
import com.teltatec.eqb.bean.XmBean;

import java.util.ArrayList;

public class XmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mcontext;
    /**
     * Null until Updata is first called; getItemCount reports 0 for null, so no row is bound
     * before then.
     */
    private ArrayList<XmBean>
            marrayList;

    public XmAdapter(Context mcontext) {
        this.mcontext = mcontext;

    }

    public void Updata(ArrayList<XmBean> marrayList) {
        // Keeps the caller's list reference, so later changes to that list appear on the next
        // redraw.
        this.marrayList = marrayList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(mcontext).inflate(R.layout.xm_item, parent, false);
        return new XmViewHold(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof XmViewHold) {
            // position is always below marrayList.size(), since getItemCount returns that size.
            XmBean  datasBean = marrayList.get(position);
            XmViewHold viewHold = (XmViewHold) holder;
            viewHold.txt_1.setText(datasBean.getCompanyName());
            viewHold.txt_2.setText(datasBean.getFinishTime());
            viewHold.txt_3.setText(datasBean.getProjectType());
            viewHold.txt_4.setText(datasBean.getProjectName());



        }

    }

    @Override
    public int getItemCount() {
        if (marrayList == null) {
            return 0;
        }
        return marrayList.size();
    }




    public class XmViewHold extends RecyclerView.ViewHolder {

        /**
         * Cached once per row view so binding a reused row skips the findViewById lookups.
         */
        TextView txt_1, txt_2, txt_3, txt_4;

        public XmViewHold(View itemView) {
            super(itemView);

            txt_1 = itemView.findViewById(R.id.txt_1);
            txt_2 = itemView.findViewById(R.id.txt_2);
            txt_3 = itemView.findViewById(R.id.txt_3);
            txt_4 = itemView.findViewById(R.id.txt_4);
        }
    }
}
