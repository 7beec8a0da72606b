/*
 * Discovers every ConnectSetupProvider on the classpath through ServiceLoader once, when the enum
 * is first used, and indexes them by getStore. A later provider with the same store replaces an
 * earlier one.
 */
package com.milerel.connect.core.config;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public enum ConnectSetupProviderFactory {
        INSTANCE;
        private final Map<String, ConnectSetupProvider> cdcSetupProviderMap;
        ConnectSetupProviderFactory(){
            cdcSetupProviderMap = new HashMap<>();
            ServiceLoader<ConnectSetupProvider> cdcSetupProviderServiceLoader = ServiceLoader.load(ConnectSetupProvider.class);
            for (ConnectSetupProvider cdcSetupProvider : cdcSetupProviderServiceLoader) {
                cdcSetupProviderMap.put(cdcSetupProvider.getStore(), cdcSetupProvider);
            }
        }
        /**
         * A null store picks the first key of the HashMap, which is arbitrary unless only one
         * provider exists. An unknown store, or null with no providers, returns null.
         */
        public ConnectSetupProvider getCDCSetupProvider(String store) {
            if(store == null && cdcSetupProviderMap.size() > 0) {
                String key = cdcSetupProviderMap.keySet().toArray(new String[0])[0];
                return cdcSetupProviderMap.get(key);
            }
            return cdcSetupProviderMap.get(store);
        }
}
