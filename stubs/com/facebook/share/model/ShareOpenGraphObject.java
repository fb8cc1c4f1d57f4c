// Stand-in for the Facebook sharing SDK: keeps what it was asked to share; no account is ever signed in.
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An Open Graph object: named string properties such as "og:title".
 */
public final class ShareOpenGraphObject {
    private final Map<String, String> strings;

    private ShareOpenGraphObject(Map<String, String> strings) {
        this.strings = strings;
    }

    public String getString(String key) {
        return strings.get(key);
    }

    public static class Builder {
        private final Map<String, String> strings = new HashMap<>();

        public Builder() {
        }

        public Builder putString(String key, String value) {
            strings.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(new HashMap<>(strings));
        }
    }
}
