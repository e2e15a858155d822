/*
 * Builds a URL by adding parameters to a base string in one of two forms chosen at construction:
 * mode 0 appends standard query parameters, and any other mode appends "key,value/" segments. Each
 * addParam call rewrites the stored url, and toString returns the current result.
 */
package com.ixbetra.du.data;

import android.net.Uri;

import com.ixbetra.du.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder {

    private static final Logger LOG = Logger.forClass(UrlBuilder.class);

    private String url;
    // 0 使用查询参数, 其他值使用 key,value/ 路径格式
    private int mode = 0;

    public UrlBuilder(String url) {
        this(url, 0);
    }

    public UrlBuilder(String url, int mode) {
        this.url = url;
        this.mode = mode;
    }

    public void addParam(String k, String v) {
        if (mode == 0) {
            url = Uri.parse(url).buildUpon()
                    .appendQueryParameter(k, v).build().toString();
        } else {
            try {
                // Only the value is URL-encoded: base "a/" with ("id", "3 4") becomes "a/id,3+4/".
                url += k + "," + URLEncoder.encode(v, "UTF-8") + "/";
            } catch (UnsupportedEncodingException e) {
                LOG.warn("encode url failed. err={}", e.toString());
                url += k + "," + v + "/";
            }
        }
    }

    public void addParam(String name, int value) {
        this.addParam(name, Integer.toString(value));
    }

    @Override
    public String toString() {
        return url;
    }
}
