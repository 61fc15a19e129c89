/*
 * Shows a clickable banner image that opens an app's store or details page. Each constructor
 * passes its attributes to initAttributes. When the randomBanner attribute is set, that method
 * picks one of four banner drawables at random, and in every case it installs a click listener. On
 * click the listener checks whether the target package is installed: if it is, the page of a
 * second package opens; if not, the target's own page opens.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import java.util.Random;

import zipper.editor.R;

import core.base.app.util.AppInstallUtils;

public class SelfAdImageView extends ImageView {

    public SelfAdImageView(Context context) {
        super(context);

        initAttributes(context, null);
    }

    public SelfAdImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    public SelfAdImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.SelfAdImageView);

        // whether to show a random banner image
        boolean isRandomBanner = attrArray.getBoolean(R.styleable.SelfAdImageView_randomBanner, false);
        // The flag is copied out before the TypedArray is recycled, so nothing reads the array
        // after recycling.
        attrArray.recycle();

        // Without the attribute the view keeps whatever image the layout or caller set, and only
        // the click listener is added.
        if (isRandomBanner) {
            Random random = new Random();
            // nextInt(4) yields 0..3, one index per entry of bannerImages; adding a drawable means
            // raising this bound too.
            int bannerIndex = random.nextInt(4);
            int[] bannerImages = {
                    R.drawable.banner_super_tools,
                    R.drawable.banner_super_tools2,
                    R.drawable.banner_super_tools3,
                    R.drawable.banner_super_tools4
            };
            setImageResource(bannerImages[bannerIndex]);
        }

        setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PackageManager packageManager = getContext().getPackageManager();

                String targetPackageId = "org.joa.zipperplus7";
                boolean isPlusInstalled = AppInstallUtils.isPackageInstalled(targetPackageId, packageManager);
                // An installed target sends the user to the second package's page; a missing one
                // sends them to the target's own page.
                String packageId = isPlusInstalled ? "org.joa.zippertools" : targetPackageId;

                AppInstallUtils.openAppPage(getContext(), packageId);
            }
        });
    }
}
