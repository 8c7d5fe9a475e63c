/*
 * Shows the CA certificates known to TrustedCertificateManager in a tabbed pager, one page per
 * TrustedCertificateSource value. onCreate loads the manager once and hands it to the pager
 * adapter. The adapter builds each page's list only when the pager asks for that position. The tab
 * layout takes its titles from the adapter's page titles.
 */
package org.strongswan.android.ui;

import android.net.http.SslCertificate;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.TrustedCertificateManager.TrustedCertificateSource;

import app.databinding.TrustedCertificatesBinding;

/**
 * Lists the CA certificates by source (system, user, local), one tab each, by common name.
 * Started with the extra "enterpriseName", shown above the tabs.
 */
public class TrustedCertificatesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrustedCertificatesBinding binding = TrustedCertificatesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // If the extra is absent, getStringExtra returns null and the name view is left blank.
        binding.tvEnterpriseName.setText(getIntent().getStringExtra("enterpriseName"));
        binding.header.backButton.setOnClickListener(view -> finish());
        // The manager returned by load() is the one every page later queries.
        binding.viewpager.setAdapter(new SourcePagerAdapter(TrustedCertificateManager.getInstance().load()));
        binding.tabs.setupWithViewPager(binding.viewpager);
    }

    /**
     * One list page per source; titles are the source names, as fixed English words.
     */
    private class SourcePagerAdapter extends PagerAdapter {

        private final TrustedCertificateManager mManager;

        SourcePagerAdapter(TrustedCertificateManager manager) {
            mManager = manager;
        }

        @Override
        public int getCount() {
            // The page count follows the enum, so a new source value adds a tab.
            return TrustedCertificateSource.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String name = TrustedCertificateSource.values()[position].name();
            // The first letter stays as declared and the rest is lowercased; a constant named
            // LOCAL would read "Local".
            return name.charAt(0) + name.substring(1).toLowerCase();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            List<String> names = new ArrayList<>();
            // Only this page's source is read, and the map's keys are dropped.
            for (X509Certificate cert : mManager.getCACertificates(TrustedCertificateSource.values()[position]).values()) {
                // Only the issued-to common name is listed, so two certificates with the same name
                // show as identical rows.
                names.add(new SslCertificate(cert).getIssuedTo().getCName());
            }
            // Case-insensitive sorting makes the order independent of the map's iteration order.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            ListView list = new ListView(TrustedCertificatesActivity.this);
            list.setAdapter(new ArrayAdapter<>(TrustedCertificatesActivity.this,
                    android.R.layout.simple_list_item_1, names));
            // The list must be added to the container and returned itself, because
            // isViewFromObject matches pages by identity.
            container.addView(list);
            return list;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // A page is rebuilt by instantiateItem when it is needed again, so the removed list is
            // discarded.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
