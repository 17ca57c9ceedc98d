package company.shymap.model;

import company.shymap.utils.UtilText;

/**
 * Contact object containing real contact information on device
 *
 */
public class LocalContact {
   public String name;
   public String phone;
   /**
    * Stays null until initStandardizedPhone is called.
    */
   public String standardizedPhone;

   /**
    * Constructor
    *
    * @param name name
    * @param phone contact phone
    */
   public LocalContact(String name, String phone) {
      super();
      this.name = name;
      this.phone = phone;
   }

   /**
    * Generate standardized phone number
    *
    * @param countryCode International phone code, e.g. 62 for Indonesia
    */
   public void initStandardizedPhone(String countryCode) {
      // Call after construction, and again if the country code changes, since the result depends
      // on it.
      standardizedPhone = UtilText.standardizePhoneNumber(phone, countryCode);
   }
}
