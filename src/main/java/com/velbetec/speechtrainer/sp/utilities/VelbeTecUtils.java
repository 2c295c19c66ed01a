/*
 * Helpers that need an Android Context: resource ids looked up by name, an email format check, the
 * logcat file read into one string, and text escaped for HTML. The Context given to the
 * constructor is kept and used by both resource lookups. ResourceType supplies the type strings
 * those lookups pass to getIdentifier.
 */
package com.velbetec.speechtrainer.sp.utilities;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.ChewbaccaUncaughtExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VelbeTecUtils
{
    private static final String TAG                     = "SP_ST_VelbeTecUtils";
    private static final String EMAIL_REGEX_EXPRESSION  = "^[\\w_\\-]([\\w_\\-\\.\\+])*[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
    private static final Pattern EMAIL_REGEX_PATTERN    = Pattern.compile(EMAIL_REGEX_EXPRESSION, Pattern.CASE_INSENSITIVE);
    
    private Context mContext;
    
    public VelbeTecUtils(Context ctx)
    {
        this.mContext = ctx;
    }
    
    public int getId(String idAsString)
    {
        // Stays -1 only for null or empty input; for an unknown name getIdentifier returns 0, so
        // callers see two different not-found values.
        int id = -1;
        
        if(!TextUtils.isEmpty(idAsString))
            id = mContext.getResources().getIdentifier(idAsString, ResourceType.ID.getName(), mContext.getPackageName());
            
        return id;
    }
    
    public int getDrawableResId(String drawableResIdAsString)
    {
        // Same lookup as getId, but in the drawable type: -1 for null or empty input, 0 for an
        // unknown name.
        int id = -1;
        
        if(!TextUtils.isEmpty(drawableResIdAsString))
            id = mContext.getResources().getIdentifier(drawableResIdAsString, ResourceType.DRAWABLE.getName(), mContext.getPackageName());
            
        return id;
    }
    
    public boolean isEmailFormat(String value)
    {
          Matcher matcher = EMAIL_REGEX_PATTERN.matcher(value);
          
          return  matcher.matches();
    }
    
    public String getLogcatFileContent()
    {
        // With a null Uri nothing is read and an empty string is returned.
        Uri fileUri = ChewbaccaUncaughtExceptionHandler.getLogcatFile();
        
        StringBuffer logcatFileContent = new StringBuffer();
        
        if(fileUri != null)
        {
            File logcatFile = new File(fileUri.getPath());
            BufferedReader reader = null;
            
            try
            {
                // The header goes in before the file is opened, and each line gets its own "\n"
                // back because readLine strips line terminators.
                logcatFileContent.append("\n\n\n===== LOGCAT FILE =====\n\n\n");
                reader = new BufferedReader(new FileReader(logcatFile));

                String temp;
                while((temp = reader.readLine()) != null)
                {
                    logcatFileContent.append(temp).append("\n");
                }
            }
            catch(Exception ex)
            {
                // Any read failure, including a missing file, also clears the header, so the
                // caller gets an empty string.
                SpLog.e(TAG, "Error while reading the logcat file.");
                logcatFileContent.setLength(0); // discard truncated logcat file
                ex.printStackTrace();
            }
            finally
            {
                if(reader != null)
                {
                    try
                    {
                        // A failure here is only logged, and the content already built is still
                        // returned.
                        reader.close();
                    }
                    catch(Exception exception)
                    {
                        SpLog.e(TAG, "Error while closing reader to log file");
                        exception.printStackTrace();
                    }
                }
            }
        }
        
        return logcatFileContent.toString();
    }
    
    /**
     * preHTML must not be null. For example, "a&b\n" becomes "a&amp;b<br/>".
     */
    public String prepareStringForHTML(String preHTML)
    {
        // "&" must be escaped first and line breaks converted last, so inserted markup is not escaped again
        return preHTML.replace("&", "&amp;")
                      .replace("\"", "&quot;")
                      .replace("\'", "&apos;")
                      .replace("<", "&lt;")
                      .replace(">", "&gt;")
                      .replace("\n", "<br/>");
    }
    
    /**
     * The resource folders in the Android modules
     */
    public enum ResourceType
    {
        ID("id"),
        STRING("string"),
        DIMEN("dimen"),
        DRAWABLE("drawable");
        
        /**
         * Resource type string, such as "drawable", that getId and getDrawableResId pass to
         * getIdentifier.
         */
        private String name;
        
        private ResourceType(String name)
        {
            this.name = name;
        }
        
        public String getName()
        {
            return this.name;
        }
    }
}
