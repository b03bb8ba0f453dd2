/*
 * Holds one Parse "Application" record, built either from a ParseObject or from a JSON stream.
 * Post.createPost and User.signUpInBackground read appIdentifier through the static shared
 * instance.
 */
package quadador.com.quadador.dto;

import com.parse.ParseObject;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationDTO extends DTO {
    /**
     * Must be set before Post.createPost or User.signUpInBackground runs.
     */
    public static ApplicationDTO sharedInstance;
    public String ownerID;
    public String appIdentifier;
    public String profilePicUrl;
    public String name;
    public ApplicationDTO() {
    }
    /**
     * The fields stay null here because readParseObject is not called.
     */
    public ApplicationDTO(ParseObject parseObject) {
        this.parseObject = parseObject;
    }

    /**
     * Expects a top-level parse_object_id and a self object holding owner.parse_object_id,
     * appIdentifier, profilePicUrl and name. A missing key throws JSONException, and the
     * ParseObject is only an unfetched pointer.
     */
    public static ApplicationDTO fromJSONInputStream(InputStream is) throws IOException, JSONException {
        String json = IOUtils.toString(is);
        JSONObject jo = new JSONObject(json);
        String parseID = jo.getString("parse_object_id");
        ApplicationDTO result = new ApplicationDTO();
        result.parseObject = ParseObject.createWithoutData("Application", parseID);
        JSONObject self = jo.getJSONObject("self");
        result.ownerID = self.getJSONObject("owner").getString("parse_object_id");
        result.appIdentifier = self.getString("appIdentifier");
        result.profilePicUrl = self.getString("profilePicUrl");
        result.name = self.getString("name");
        return result;
    }

    @Override
    protected void flush() {
        // ownerID is not written back.
        parseObject.put("appIdentifier", appIdentifier);
        parseObject.put("profilePicUrl", profilePicUrl);
        parseObject.put("name", name);
    }

    @Override
    protected void readParseObject() {
        appIdentifier = parseObject.getString("appIdentifier");
        profilePicUrl = parseObject.getString("profilePicUrl");
        name = parseObject.getString("name");
    }
}
