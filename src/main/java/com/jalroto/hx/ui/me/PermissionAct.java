/*
 * Offers two buttons that try to open a settings screen that varies by device maker: one for
 * auto-start and one for battery or background limits. Each handler reads Build.MANUFACTURER,
 * matches it exactly and case-sensitively against known values, and sets either a target component
 * or an action on one Intent. It then starts that Intent. If startActivity throws, for example
 * because the named screen does not exist on this device, the general system settings page opens
 * instead.
 */
package com.jalroto.hx.ui.me;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;

public class PermissionAct extends BaseAct {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_permission);

        findViewById(R.id.btn_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpStartInterface();
            }
        });

        findViewById(R.id.btn_power).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpPower();
            }
        });
    }

    public void jumpStartInterface() {
        String manufacturer = Build.MANUFACTURER;
        try {
            Intent intent = new Intent();
            // NEW_TASK is added on every branch before the target is chosen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e("Sample_Tag", "******************当前手机型号为：" + manufacturer);

            // Stays null for the action-only branches; setComponent(null) below then leaves the
            // Intent resolved by its action.
            ComponentName componentName = null;

            // String.equals is exact, so a maker string that differs only in case falls through to
            // the generic settings branch.
            if (manufacturer.equals("Xiaomi")) {
                componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");

            } else if (manufacturer.equals("Letv")) {
                intent.setAction("com.letv.android.permissionautoboot");
            } else if (manufacturer.equals("samsung")) {
                componentName = new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");

            } else if (manufacturer.equals("HUAWEI")) {
                componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            } else if (manufacturer.equals("vivo")) {
                // unflattenFromString expands the leading dot in "pkg/.Cls" to the full package
                // name.
                componentName = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");
            } else if (manufacturer.equals("Meizu")) {
                componentName = ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity");
            } else if (manufacturer.equals("OPPO")) {
                // 切换到自启动管理
                componentName = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");
            } else if (manufacturer.equals("ulong")) {
                componentName = new ComponentName("com.yulong.android.coolsafe", ".ui.activity.autorun.AutoRunListActivity");
            } else {
                // 其他手机跳转到系统设置
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // The package: URI makes the app-details screen open for this app.
                    intent.setData(Uri.fromParts("package", this.getPackageName(), null));
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                }
            }
            intent.setComponent(componentName);
            startActivity(intent);
        } catch (Exception e) { // 抛出异常就直接打开设置页面
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    private void jumpPower() {
        String manufacturer = Build.MANUFACTURER;
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e("Sample_Tag", "******************当前手机型号为：" + manufacturer);

            ComponentName componentName = null;

            // Unlike jumpStartInterface, this chain has no final else; for an unlisted maker the
            // Intent has neither an action nor a component, so startActivity finds no activity and
            // throws into the catch.
            if (manufacturer.equals("Xiaomi")) {
                intent.setAction("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY");
                // Extras passed with the action-based screen, identifying this app by package name
                // and display label.
                intent.putExtra("package_name", getPackageName());
                intent.putExtra("package_label", getString(R.string.app_name2));
            } else if (manufacturer.equals("HUAWEI")) {
                componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            } else if (manufacturer.equals("vivo")) {
                componentName = ComponentName.unflattenFromString("com.iqoo.secure/.ui.phoneoptimize.AddWhiteListActivity");
            } else if (manufacturer.equals("OPPO")) {
                // 切换到电池管理
                componentName = ComponentName.unflattenFromString("com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
            }
            // A null component leaves the Intent resolved by its action, as in the action-only
            // branch above.
            intent.setComponent(componentName);
            startActivity(intent);
        } catch (Exception e) { // 抛出异常就直接打开设置页面
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

}
