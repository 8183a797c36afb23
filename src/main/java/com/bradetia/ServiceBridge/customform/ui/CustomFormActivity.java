/*
 * Hosts one CustomFormFragment in a single-fragment layout with the subtitle hidden, and mirrors
 * the fragment's title into the top bar. The fragment is created on first launch or reused after
 * recreation. Its title observable then drives the title text until the activity is destroyed.
 */
package com.bradetia.ServiceBridge.customform.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

public class CustomFormActivity extends AppCompatActivity {

    private CompositeDisposable _subscriptions = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_layout);
        findViewById(R.id.top_bar_subtitle_text).setVisibility(View.GONE);
        CustomFormFragment fragment = (CustomFormFragment) getSupportFragmentManager().findFragmentById(R.id.single_fragment_layout_fragment_spot);
        // On recreation the fragment manager restores the fragment, so its current title is shown
        // at once instead of waiting for the next change.
        if (fragment == null) {
            fragment = new CustomFormFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.single_fragment_layout_fragment_spot, fragment).commit();
        } else {
            ((TextView) findViewById(R.id.top_bar_title_text)).setText(fragment.getFormTitle());
        }
        _subscriptions.add(fragment.getTitleChangeObservable().subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String title) throws Exception {
                ((TextView) findViewById(R.id.top_bar_title_text)).setText(title);
            }
        }));
    }

    @Override
    protected void onDestroy() {
        // Clearing disposes the title subscription, so the callback stops touching this activity's
        // views.
        _subscriptions.clear();
        super.onDestroy();
    }
}
