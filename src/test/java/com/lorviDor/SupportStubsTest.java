package com.lorviDor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The support-library stand-ins the playlist screens and their managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class SupportStubsTest {

    @Test
    public void recyclerViewShowsRowsAndTapsReachTheirPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recycler.setLayoutManager(layoutManager);
        final List<Integer> tapped = new ArrayList<Integer>();
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tapped.add(holder.getAdapterPosition());
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Track " + position);
            }

            @Override
            public int getItemCount() {
                return 100;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Track 1", ((TextView) recycler.getChildAt(1)).getText().toString());
        recycler.getChildAt(1).performClick();

        layoutManager.scrollToPosition(60);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, layoutManager.findFirstCompletelyVisibleItemPosition());
        recycler.getChildAt(2).performClick();
        assertEquals("[1, 62]", tapped.toString());
    }

    @Test
    public void localBroadcastReachesOnlyMatchingReceivers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> received = new ArrayList<String>();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add("status " + intent.getAction());
            }
        }, new IntentFilter("com.lorviDor.STATUS"));
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add("other " + intent.getAction());
            }
        }, new IntentFilter("com.lorviDor.OTHER"));

        manager.sendBroadcast(new Intent("com.lorviDor.STATUS"));
        assertEquals(0, received.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[status com.lorviDor.STATUS]", received.toString());
    }
}
