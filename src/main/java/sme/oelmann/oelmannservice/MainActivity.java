/*
 * Main screen showing the app version and build date, the device model, whether MainService is
 * running and, while it runs, the module hardware and firmware that CommandProcessor stored in
 * ModuleInfo. On creation it replaces the action bar title with a custom view, asks for storage
 * access if either permission is missing and creates the app directory under the external cache
 * dir. The status fields are refreshed in onResume, so returning to the screen picks up a service
 * started or stopped meanwhile. The settings item opens PasswordActivity and the OK image closes
 * the screen.
 */
package sme.oelmann.oelmannservice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import sme.oelmann.oelmannservice.helpers.FileMaker;
import sme.oelmann.oelmannservice.helpers.VersionHelper;
import sme.oelmann.oelmannservice.listeners.AlfaAnimationOnTouchListener;
import sme.oelmann.oelmannservice.staticmemory.ModuleInfo;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this same value.
     */
    private final int PERMISSIONS_REQUEST_READ_AND_WRITE = 100;
    /**
     * Kept as fields, unlike the other views, because onResume writes to them after onCreate has
     * looked them up.
     */
    private TextView tvStatus;
    private TextView tvModuleHW;
    private TextView tvModuleFW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_main);

        /* set custom actionbar (title) */
        if(getSupportActionBar() != null){
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            View mCustomView = View.inflate(this, R.layout.actionbar, null);
            actionBar.setCustomView(mCustomView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        //
        // permissions for file system access
        //
        int PermissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int PermissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both permissions are requested together whenever either one is missing; the answer
        // arrives later in onRequestPermissionsResult.
        if (PermissionCheck1 != PackageManager.PERMISSION_GRANTED || PermissionCheck2 != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_AND_WRITE);

        //
        //  main ui
        //
        ImageView ivOK              = findViewById(R.id.ivOK);
        TextView tvVersionDate      = findViewById(R.id.tvVersionDate_r);
        TextView tvSMEdeviceID      = findViewById(R.id.tvSMEdeviceID_r);
        tvStatus                    = findViewById(R.id.tvState_r);
        tvModuleHW                  = findViewById(R.id.tvModuleHW_r);
        tvModuleFW                  = findViewById(R.id.tvModuleFW_r);

        VersionHelper vh = new VersionHelper(this, BuildConfig.BUILD_DATE.intValue());
        tvVersionDate.setText(vh.getVersion()+" / "+vh.getDate());
        tvSMEdeviceID.setText(Build.MODEL);

        ivOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {finish();}
        });

        ivOK.setOnTouchListener(new AlfaAnimationOnTouchListener());

        /*
         *  temp. directory for log files and other temp. things.
         */
        if(getExternalCacheDir() != null) FileMaker.createAppDir(getExternalCacheDir().getAbsolutePath());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isRunning is the static flag MainService sets in onCreate and clears in onDestroy;
        // hardware and firmware are written only while it is true.
        if(!MainService.isRunning)
            tvStatus.setText(getString(R.string.inactive));
        else {
            tvStatus.setText(getString(R.string.active));
            tvModuleHW.setText(ModuleInfo.getHardware());
            tvModuleFW.setText(ModuleInfo.getFirmware());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_AND_WRITE) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE since it comes
            // first in the requested array; if granted the app directory is created again,
            // otherwise a short toast is shown.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(getExternalCacheDir() != null) FileMaker.createAppDir(getExternalCacheDir().getAbsolutePath());
            } else {
                Toast.makeText(this, R.string.unable_make_dir, Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }

    //
    // create and show menu in actionbar
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    //
    //  handle touch events on menu items
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mSettings){
            // Settings are reached only through PasswordActivity; returning true marks the item as
            // handled, while other items fall through to the default handling.
            this.startActivity(new Intent(this, PasswordActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
