package company.shymap.model;

/**
 * Holds only a file URL besides the inherited fields.
 */
public class ModelNewsfile extends BaseModel {
	// --------------------------------
	// -- B. Table Generated Columns --
	// --------------------------------
	public String newsfiles_url;
}
