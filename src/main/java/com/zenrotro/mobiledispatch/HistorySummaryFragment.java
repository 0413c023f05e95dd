/*
 * Flattens a list of dispatch records into four display lists (comments, solutions, parts and
 * meter reads) and shows each in its own vertical RecyclerView. onCreateView must run first: it
 * finds and configures the four RecyclerViews and sets the initialized flag, and until then
 * loadAllDispatchData ignores its input. Each loadAllDispatchData call rebuilds the four lists
 * from scratch and then attaches fresh adapters. Those adapters hold no data of their own; they
 * read the fragment's lists through its getters on every count and bind, so the lists are state
 * shared between the fragment and its adapters.
 */
package com.zenrotro.mobiledispatch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrotro.mobiledispatch.datamodel.DispatchDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchLogDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchLogMeterReadDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchLogPartDB;
import com.zenrotro.mobiledispatch.datamodel.DispatchLogSolutionDB;
import com.zenrotro.mobiledispatch.shared.DateFunction;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HistorySummaryFragment extends Fragment {

    /**
     * Set true only in onCreateView, after all four RecyclerViews exist; loadAllDispatchData
     * checks it so it never touches RecyclerViews that are still null.
     */
    private boolean blnViewInitialized;

    /**
     * The list given to the last accepted loadAllDispatchData call; the four lists below are
     * derived from it.
     */
    private ArrayList<DispatchDB> lstDispatchDBHistory;

    /**
     * Parts from every log of every dispatch, in visit order; each part's updated value has been
     * overwritten with its log's arrival.
     */
    private ArrayList<DispatchLogPartDB> lstAllParts;
    private ArrayList<String> lstAllComments;
    private ArrayList<String> lstAllSolutions;
    /**
     * Formatted meter-read lines, de-duplicated by their exact text.
     */
    private ArrayList<String> lstAllMeterReads;

    private RecyclerView recyclerViewComments = null;
    private RecyclerView recyclerViewSolutions = null;
    private RecyclerView recyclerViewParts = null;
    private RecyclerView recyclerViewMeterReads = null;

    public ArrayList<DispatchLogPartDB> getAllPartsList() {
        return lstAllParts;
    }

    public void setAllPartsList(ArrayList<DispatchLogPartDB> lstAllParts) {
        this.lstAllParts = lstAllParts;
    }

    public ArrayList<String> getAllSolutionsList() {
        return lstAllSolutions;
    }

    public void setAllSolutionsList(ArrayList<String> lstAllSolutions) {
        this.lstAllSolutions = lstAllSolutions;
    }

    public ArrayList<String> getAllCommentsList() {
        return lstAllComments;
    }

    public void setAllCommentsList(ArrayList<String> lstAllComments) {
        this.lstAllComments = lstAllComments;
    }

    public boolean isViewInitialized() {
        return blnViewInitialized;
    }

    public void setViewInitialized(boolean blnViewInitialized) {
        this.blnViewInitialized = blnViewInitialized;
    }

    public ArrayList<DispatchDB> getDispatchDBHistoryList() {
        return lstDispatchDBHistory;
    }

    public void setDispatchDBHistoryList(ArrayList<DispatchDB> lstDispatchDBHistory) {
        this.lstDispatchDBHistory = lstDispatchDBHistory;
    }

    public ArrayList<String> getAllMeterReadsList() {
        return lstAllMeterReads;
    }

    public void setAllMeterReadsList(ArrayList<String> lstAllMeterReads) {
        this.lstAllMeterReads = lstAllMeterReads;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps this instance and its lists across activity recreation; onCreateView still runs
        // again, and the freshly inflated RecyclerViews have no adapters until loadAllDispatchData
        // is called again.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.history_summary_fragment, container, false);

        recyclerViewComments = (RecyclerView) rootView.findViewById(R.id.rvAllComments);
        // Each RecyclerView gets its own LayoutManager instance because RecyclerView rejects a
        // LayoutManager already attached to another one.
        RecyclerView.LayoutManager linearlayout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerViewComments.setLayoutManager(linearlayout);

        recyclerViewParts = (RecyclerView) rootView.findViewById(R.id.rvAllParts);
        linearlayout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerViewParts.setLayoutManager(linearlayout);

        recyclerViewSolutions = (RecyclerView) rootView.findViewById(R.id.rvAllSolutions);
        linearlayout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerViewSolutions.setLayoutManager(linearlayout);

        recyclerViewMeterReads = (RecyclerView) rootView.findViewById(R.id.rvAllMeterReads);
        linearlayout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerViewMeterReads.setLayoutManager(linearlayout);

        // Set last, so the flag only becomes true once every RecyclerView field is non-null and
        // has a layout manager.
        setViewInitialized(true);

        return rootView;
    }

    /**
     * Accepts the history only when the view exists; otherwise the call returns without storing
     * anything. For each dispatch and each of its logs, it adds one comment line, every part, one
     * line per solution and one line per unseen meter read.
     */
    public void loadAllDispatchData(ArrayList<DispatchDB> lstDispatchDBHistory){
        // Groups digits in threes, so a reading of 1234567 prints as 1,234,567 (the separator
        // comes from the default locale) and no decimals are shown.
        DecimalFormat df = new DecimalFormat("##,###,###");
        if(isViewInitialized()) {
            setDispatchDBHistoryList(lstDispatchDBHistory);
            // New lists on each call keep a second load from appending to the results of the
            // first.
            setAllPartsList(new ArrayList<DispatchLogPartDB>());
            setAllCommentsList(new ArrayList<String>());
            setAllSolutionsList(new ArrayList<String>());
            setAllMeterReadsList(new ArrayList<String>());

            for(DispatchDB dispatchDB: getDispatchDBHistoryList()){

                for(DispatchLogDB dispatchLog : dispatchDB.DispatchLogs){
                    // %tD renders the log's arrival as month/day/two-digit year, so a comment
                    // reads "text - (mm/dd/yy)".
                    getAllCommentsList().add(String.format(Locale.ENGLISH, "%s - (%tD)", dispatchLog.getComment(), dispatchLog.getArrival()));

                    for(DispatchLogPartDB dispatchLogPart: dispatchLog.getDispatchLogParts()){
                        // Mutates the part object itself: whatever updated held is replaced by the
                        // log's arrival, which is the date PartsRecyclerAdapter later shows.
                        dispatchLogPart.setUpdated(dispatchLog.getArrival());
                        getAllPartsList().add(dispatchLogPart);
                    }

                    for(DispatchLogSolutionDB dispatchLogSolution: dispatchLog.getDispatchLogSolutions()){
                        getAllSolutionsList().add(String.format(Locale.ENGLISH, "%s - (%tD)", dispatchLogSolution.getSolutionDescription(), dispatchLog.getArrival()));
                    }

                    for(DispatchLogMeterReadDB dispatchLogMeterRead: dispatchLog.getDispatchLogMeterReads()){
                        // The date comes first here, unlike comments and solutions; for example, a
                        // reading of 1234567 on a meter typed "Black" becomes "mm/dd/yy -
                        // 1,234,567 (Black)".
                        String meterReadDescription = String.format(Locale.ENGLISH, "%tD - %s (%s)", dispatchLogMeterRead.getMeterDate(), df.format(dispatchLogMeterRead.getLastMeterReading()), dispatchLogMeterRead.getMeterTypeDescription());
                        // A linear contains check, so identical date, reading and type seen in
                        // several logs appear once; comments and solutions are never
                        // de-duplicated.
                        if(! getAllMeterReadsList().contains(meterReadDescription)) {
                            getAllMeterReadsList().add(meterReadDescription);
                        }
                    }
                }
            }

            // Adapters are created only after all lists are filled; they capture no list, so a
            // later load followed by new adapters shows the new data.
            recyclerViewParts.setAdapter(new PartsRecyclerAdapter());
            recyclerViewSolutions.setAdapter(new SolutionsRecyclerAdapter());
            recyclerViewComments.setAdapter(new CommentsRecyclerAdapter());
            recyclerViewMeterReads.setAdapter(new MeterReadRecyclerAdapter());
        }
    }

    /**
     * Shows one meter-read string per row, read from getAllMeterReadsList at bind time.
     */
    private class MeterReadRecyclerAdapter extends RecyclerView.Adapter<MeterReadRecyclerAdapter.MyHolder> {
        @Override
        public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i){
            // Inflated with a null parent, so the item root's layout_* attributes are not applied.
            View historyMeterReadItemLayout = LayoutInflater.from(getActivity()).inflate(R.layout.history_meter_read_list_item, null);
            return new MyHolder(historyMeterReadItemLayout);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int pos){
            String meterReadItem = getAllMeterReadsList().get(pos);
            holder.tvMeterReadDescription.setText(meterReadItem);
        }

        @Override
        public int getItemCount(){
            return getAllMeterReadsList().size();
        }

        public class MyHolder extends RecyclerView.ViewHolder{
            protected TextView tvMeterReadDescription;

            private MyHolder(View itemView) {
                super(itemView);

                tvMeterReadDescription = (TextView) itemView.findViewById(R.id.HistoryMeterReadDescriptionItem);
            }
        }
    }

    private class CommentsRecyclerAdapter extends RecyclerView.Adapter<CommentsRecyclerAdapter.MyHolder> {
        @Override
        public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i){
            // Comments reuse the solution item layout and its text view id.
            View historyCommentItemLayout = LayoutInflater.from(getActivity()).inflate(R.layout.history_solution_list_item, null);
            return new MyHolder(historyCommentItemLayout);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int pos){
            String commentItem = getAllCommentsList().get(pos);

            holder.tvCommentDescription.setText(commentItem);
        }

        @Override
        public int getItemCount(){
            return getAllCommentsList().size();
        }

        public class MyHolder extends RecyclerView.ViewHolder{
            protected TextView tvCommentDescription;

            private MyHolder(View itemView) {
                super(itemView);

                tvCommentDescription = (TextView) itemView.findViewById(R.id.HistorySolutionDescriptionItem);
            }
        }
    }

    private class SolutionsRecyclerAdapter extends RecyclerView.Adapter<SolutionsRecyclerAdapter.MyHolder> {
        @Override
        public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i){
            View historySolutionItemLayout = LayoutInflater.from(getActivity()).inflate(R.layout.history_solution_list_item, null);
            return new MyHolder(historySolutionItemLayout);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int pos){
            String solutionItem = getAllSolutionsList().get(pos);

            holder.tvSolutionDescription.setText(solutionItem);
        }

        @Override
        public int getItemCount(){
            return getAllSolutionsList().size();
        }

        public class MyHolder extends RecyclerView.ViewHolder{
            protected TextView tvSolutionDescription;

            private MyHolder(View itemView) {
                super(itemView);

                tvSolutionDescription = (TextView) itemView.findViewById(R.id.HistorySolutionDescriptionItem);
            }
        }
    }


    private class PartsRecyclerAdapter extends RecyclerView.Adapter<PartsRecyclerAdapter.MyHolder> {
        @Override
        public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i){
            View historyPartItemLayout = LayoutInflater.from(getActivity()).inflate(R.layout.history_part_list_item, null);
            return new MyHolder(historyPartItemLayout);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int pos){
            DispatchLogPartDB dispatchLogPartDB = getAllPartsList().get(pos);
            // Quantity is wrapped in parentheses with a trailing space, e.g. 2 becomes "(2) ".
            holder.tvQuantity.setText(String.format(Locale.ENGLISH, "(%s) ", dispatchLogPartDB.getQuantity()));
            // The else branch clears the text because holders are recycled and would otherwise
            // keep a previous part's on-order label.
            if(dispatchLogPartDB.isOnOrder()){
                holder.tvOnOrder.setText(" [On Order]");
            } else {
                holder.tvOnOrder.setText("");
            }

            // The date shown is the log arrival stamped onto the part in loadAllDispatchData,
            // formatted by DateFunction.getDate_MM_DD_YYYY.
            holder.tvDescription.setText(String.format(Locale.ENGLISH, "%s - %s (%s)", dispatchLogPartDB.getVendorProductID(), dispatchLogPartDB.getCatalogDescription(), DateFunction.getDate_MM_DD_YYYY(dispatchLogPartDB.getUpdated())));
        }

        @Override
        public int getItemCount(){
            return getAllPartsList().size();
        }

        public class MyHolder extends RecyclerView.ViewHolder{
            protected TextView tvQuantity;
            protected TextView tvOnOrder;
            protected TextView tvDescription;

            private  MyHolder(View itemView) {
                super(itemView);

                tvQuantity = (TextView) itemView.findViewById(R.id.HistoryPartItemQuantity);
                tvOnOrder = (TextView) itemView.findViewById(R.id.HistoryPartItemOnOrder);
                tvDescription = (TextView) itemView.findViewById(R.id.HistoryPartItemDescription);
            }
        }
    }
}
