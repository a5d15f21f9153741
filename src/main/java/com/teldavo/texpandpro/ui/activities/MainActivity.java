/*
 * The launcher screen lists all phrases sorted by shortcut and opens the other screens from the
 * menu. The list is refilled from the repository in onResume, so edits made on other screens
 * appear on return. A receiver registered for the activity's whole life deletes the phrase named
 * in a PHRASE_ROW_DELETED broadcast, then refills the list.
 */
package com.teldavo.texpandpro.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.teldavo.texpandpro.R;
import com.teldavo.texpandpro.adapters.PhraseListAdapter;
import com.teldavo.texpandpro.db.PhraseRepository;
import com.teldavo.texpandpro.models.Phrase;
import com.teldavo.texpandpro.ui.customviews.AutoFitRecyclerView;
import com.teldavo.texpandpro.utils.AppPreferences;

/**
 * The launcher screen: lists every phrase and leads to the other screens. The editors go up to it
 * and tell it, with PHRASE_ROW_DELETED, which phrase to delete.
 */
public class MainActivity extends AppCompatActivity {

    private PhraseRepository repository;
    private PhraseListAdapter adapter;

    /**
     * The receiver stays registered while other screens cover this one, so deletions sent from
     * them are handled before the list is shown again.
     */
    private final BroadcastReceiver phraseDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra gives -1 as the row id.
            long rowId = intent.getLongExtra("PHRASE_ROW_ID", -1);
            repository.deletePhrase(rowId);
            // Reloaded, as the adapter's keys must run 0..n-1 with no gaps.
            adapter.setPhrases(repository.queryPhrases(null, null, "shortcut"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Onboarding opens on top, but this screen is still built underneath and shows once
        // onboarding is left.
        if (!AppPreferences.getInstance(this).userOnBoarded) {
            startActivity(new Intent(this, OnBoardingActivity.class));
        }
        setContentView(R.layout.activity_main);

        repository = PhraseRepository.getInstance(this);
        // The adapter starts empty; onResume fills it before the first draw.
        adapter = new PhraseListAdapter(new SparseArray<Phrase>(), this, null);
        AutoFitRecyclerView phraseList = findViewById(R.id.phraseList);
        phraseList.setEmptyView(findViewById(R.id.emptyView));
        phraseList.setAdapter(adapter);

        // Registered here and unregistered in onDestroy, so the two calls pair once per instance.
        registerReceiver(phraseDeletedReceiver, new IntentFilter("PHRASE_ROW_DELETED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same query and sort as the receiver, so both fills order the list alike.
        adapter.setPhrases(repository.queryPhrases(null, null, "shortcut"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(phraseDeletedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item opens a screen and reports the click as handled; any other item goes to the
        // default handling.
        switch (item.getItemId()) {
            case R.id.newPhrase:
                startActivity(new Intent(this, PhraseActivity.class));
                return true;
            case R.id.newListPhrase:
                startActivity(new Intent(this, PhraseListActivity.class));
                return true;
            case R.id.search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.goPro:
                startActivity(new Intent(this, GoProActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
