/*
 * Both helpers return an empty string, whatever request and response they get.
 */
package dorvetix.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 提供一些经常的操作
 */
public class WebUtil {	

    public static String getTempPath(HttpServletRequest request,HttpServletResponse response){
        return "";
    }
    
    public static String getHrefTempPath(HttpServletRequest request,HttpServletResponse response){
        return "";
    }
}
