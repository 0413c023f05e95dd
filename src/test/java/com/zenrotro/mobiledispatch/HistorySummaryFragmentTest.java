package com.zenrotro.mobiledispatch;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

public class HistorySummaryFragmentTest extends AppTestBase {
    @Test
    public void theEquipmentsPastDispatchesAreSummed() {
        DispatchUI dispatchUI = openDispatch(signIn("atech"), 0);
        RecyclerView meterReads = (RecyclerView) dispatchUI.findViewById(R.id.rvAllMeterReads);
        waitFor("the history", () -> meterReads.getAdapter() != null);
        HistorySummaryFragment history = (HistorySummaryFragment) dispatchUI.getSupportFragmentManager().getFragments().get(0);

        assertEquals(Arrays.asList("Replaced drum unit - (10/05/26)", "Cleaned rollers, ordered a roller kit - (11/10/26)"),
                history.getAllCommentsList());
        assertEquals(2, history.getAllPartsList().size());
        assertEquals(Arrays.asList("Cleaned Rollers - (10/05/26)", "Cleaned Rollers - (11/10/26)", "Updated Firmware - (11/10/26)"),
                history.getAllSolutionsList());
        // The drum visit's reading comes twice and is listed once.
        assertEquals(Arrays.asList("10/05/26 - 120,000 (Black)", "11/10/26 - 45,000 (Color)"), history.getAllMeterReadsList());
        // Every row of each list is laid out on the screen (the history scrolls as a whole).
        for (int nListID : new int[] { R.id.rvAllComments, R.id.rvAllParts, R.id.rvAllSolutions, R.id.rvAllMeterReads }) {
            RecyclerView list = (RecyclerView) dispatchUI.findViewById(nListID);
            assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
        }
        // Only the roller kit was on order; its row, reused for the drum, drops the flag.
        RecyclerView parts = (RecyclerView) dispatchUI.findViewById(R.id.rvAllParts);
        RecyclerView.ViewHolder row = parts.findViewHolderForAdapterPosition(1);
        assertEquals(" [On Order]", ((TextView) row.itemView.findViewById(R.id.HistoryPartItemOnOrder)).getText().toString());
        parts.getAdapter().bindViewHolder(row, 0);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.HistoryPartItemOnOrder)).getText().toString());
    }
}
