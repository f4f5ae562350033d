/*
 * Describes one image for the cache-path helpers in FileUtil, which take type and url together to
 * give the HD, small and default cached paths. Two factories fill it: one from a chat MessageData
 * with type 4, one from an uploader id and image name with type 6 and both session ids set to 0.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.util.FileUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class ImageBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public int session_id;
    public int two_man_session_id;
    public int type; // 图片类型，4为消息图片，6为网页图片
    public String url;
    public int uid; // 上传者id

    public String getHDFullPath() {
        return FileUtil.getHdCachePath(type, url);
    }

    public String getSmallFullPath() {
        return FileUtil.getSmallCachePath(type, url);
    }

    public String getFullPath() {
        return FileUtil.getCachePath(type, url);
    }

    /**
     * The url is the first content entry's bytes decoded as UTF-8; when the content list is null
     * or empty the url stays null. Java requires every platform to support UTF-8, so the catch
     * branch does not run in practice.
     */
    public static ImageBean toImageBean(MessageData md) {
        ImageBean bean = new ImageBean();
        bean.session_id = md.session_id;
        bean.two_man_session_id = md.two_man_session_id;
        bean.type = 4;
        bean.uid = md.msg_from_uid;
        if (md != null && md.msg_content_list != null && md.msg_content_list.size() > 0) {
            try {
                bean.url = new String(md.msg_content_list.get(0).message_content, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return bean;
    }

    /**
     * Web page images belong to no session, so both session ids are 0 and imgName is stored
     * directly as the url.
     */
    public static ImageBean toImageBean(final int uid, String imgName) {
        ImageBean bean = new ImageBean();
        bean.session_id = 0;
        bean.two_man_session_id = 0;
        bean.type = 6;
        bean.uid = uid;
        bean.url = imgName;
        return bean;
    }
}
