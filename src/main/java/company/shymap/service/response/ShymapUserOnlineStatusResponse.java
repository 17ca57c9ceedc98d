/*
 * Holds a login flag and the last login time as a Date.
 */
package company.shymap.service.response;

import java.util.Date;

public class ShymapUserOnlineStatusResponse {

    public boolean islogin;
    public Date last_login;
}
