package net.elrorix.android.data.dao;

import java.util.concurrent.Callable;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.data.dao.common.AbstractDAO;
import net.elrorix.android.data.parser.ElrorixConfigParser;
import net.elrorix.android.data.parser.UnsupportedModelsParser;
import net.elrorix.android.model.flixmodel.ElrorixConfig;
import net.elrorix.android.model.flixmodel.UnsupportedModels;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.concurrent.Worker;
import net.elrorix.android.util.utils.F;

public class ConfigDAO extends AbstractDAO {
    /** Pulls the configuration from the cdn */
    public static void getElrorixConfig(ResultListener<ElrorixConfig> l) {
        // Runs on a worker thread and hands the config to the listener.
        Worker.execute(new Callable<ElrorixConfig>() {
            public ElrorixConfig call() {
                ElrorixConfig configObj;
                // Only a successfully fetched config is stored in ElrorixApplication; on any
                // failure the listener gets the default config, which is not stored.
                try {
                    configObj = (ElrorixConfig)ConfigDAO.getResultFieldFromURL(F.getCloudFrontBaseUrl() + "/config.json",
                            new ElrorixConfigParser(true), false, false, false);
                    ElrorixApplication.setElrorixConfig(configObj);
                } catch (Exception e) {
                    //if server return a malformed response, a expected parsing exception will be catched by this
                    //catch block
                    configObj = ElrorixConfig.getDefaultElrorixConfig();
                }
                return configObj;
            }
        }, l);
    }
    
    /** Pulls the unsupported models from cloudfront */
    public static void getUnsupportedModels(ResultListener<UnsupportedModels> l){
        Worker.execute(new Callable<UnsupportedModels>() {
            public UnsupportedModels call() throws Exception {
                UnsupportedModels result;
                try{
                    // Any fetch or parse failure falls back to the default list.
                    result = (UnsupportedModels)ConfigDAO.getResultFieldFromURL(F.getCloudFrontBaseUrl() + "/data/android_blacklist.json", new UnsupportedModelsParser(true), false, false, false);
                } catch(Exception e){
                    //if the client encounters network problem or the request is rejected by cloudfront, we'll fetch
                    //and store the default models
                    result = UnsupportedModels.getDefaultUnsupportedModels();
                }
                // Unlike the config, whatever result came back is stored, including the default
                // list.
                ElrorixApplication.setUnsupportedModels(result);
                return result;
            }
        }, l);
    }
}
