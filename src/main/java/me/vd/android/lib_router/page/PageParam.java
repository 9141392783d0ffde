/*
 * Collects page input parameters into one Bundle through a fluent Builder and wraps it in a
 * PageParam. Each put writes into the same Bundle and returns the builder, so calls chain, and
 * create() hands that Bundle over without copying it.
 */
package me.vd.android.lib_router.page;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 类说明：页面上进参数内容
 */

public class PageParam {

    //参数
    private Bundle param;

    public Bundle getParam() {
        return param;
    }

    public void setParam(Bundle param) {
        this.param = param;
    }

    /**
     * A key written twice keeps the last value, since each put goes straight into the Bundle.
     */
    public static class Builder {
        private Bundle bundle;

        public Builder() {
            this.bundle = new Bundle();
        }

        public Builder put(String key, String val) {
            bundle.putString(key, val);
            return this;
        }

        @Deprecated
        public Builder put(String key, int val) {
            bundle.putInt(key, val);
            return this;
        }

        @Deprecated
        public Builder put(String key, long val) {
            bundle.putLong(key, val);
            return this;
        }

        @Deprecated
        public Builder put(String key, Serializable serializable) {
            bundle.putSerializable(key, serializable);
            return this;
        }

        /**
         * A null or empty map adds nothing; otherwise every entry is stored as a string under its
         * own key.
         */
        public Builder put(HashMap<String, String> data) {
            if (data != null && !data.isEmpty()) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    String key = entry.getKey();
                    String val = entry.getValue();
                    bundle.putString(key, val);
                }
            }
            return this;
        }

        /**
         * The returned PageParam shares the builder's Bundle, so puts made after create() also
         * change this param.
         */
        public PageParam create() {
            PageParam param = new PageParam();
            param.setParam(bundle);
            return param;
        }
    }
}
