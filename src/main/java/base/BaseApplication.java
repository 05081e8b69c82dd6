package base;

import android.app.Application;
import android.content.pm.PackageManager;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

/**
 * The app's Application base: activates AppMetrica with the API key of the manifest's meta-data,
 * with its log on, before any screen reports to it.
 */
public class BaseApplication extends Application {

    private static final String APPMETRICA_API_KEY = "com.synonex.app.APPMETRICA_API_KEY";

    @Override
    public void onCreate() {
        super.onCreate();

        String apiKey;
        try {
            apiKey = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(APPMETRICA_API_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(apiKey).withLogs().build());
    }
}
