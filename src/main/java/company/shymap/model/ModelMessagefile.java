package company.shymap.model;

public class ModelMessagefile extends BaseModel {
    public int messagefiles_status;
    public long messagefiles_size;
    public String messagefiles_originalname;
    public String messagefiles_apiurl;
    public String messagefiles_apithumbnail;
    public int messagefiles_type;
    public Double messagefiles_duration;

    /**
     * Generate a text describing what type of attachment this is
     *
     * @param type attachment type, e.g. ModelMessagefile.TYPE_IMAGE
     * @return text descibe what type of attachment this is, ready to use as message placeholder
     */
    public static String getPlaceholderText(int type) {
        // Unknown type values give an empty string. TYPE_OTHER and TYPE_VIDEO are not in numeric
        // order, so match cases by name, not by value.
        String text;
        switch (type) {
            case TYPE_IMAGE:
                text = "Sent a picture";
                break;
            case TYPE_VOICENOTE:
                text = "Sent a voice note";
                break;
            case TYPE_VIDEO:
                text = "Sent a video";
                break;
            case TYPE_OTHER:
                text = "Sent a file";
                break;
            default:
                text = "";
        }
        return text;
    }

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VOICENOTE = 1;
    public static final int TYPE_OTHER = 2;
    public static final int TYPE_VIDEO = 3;

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_UPLOADED = 1;
    public static final int STATUS_CANCELLED = 2;

    /**
     * Not set by any constructor, so a parsed file leaves these null unless the JSON carries them.
     */
    public Integer uploadProgress;
    public String filePath;
    public String mimeType;
    public String thumbnailPath;

}
