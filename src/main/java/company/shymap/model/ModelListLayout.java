package company.shymap.model;

/**
 * Used for adding header and footer to a regular list.
 * This is useful with RecyclerViewAdapter, since we can't use ListView's addFooterView
 * and addHeaderView
 */
public class ModelListLayout extends BaseModel {
   /**
    * This int is the only thing that tells header and footer items apart; the inherited fields
    * stay at their defaults.
    */
   private int layout;

   public ModelListLayout(int layout) {
      this.layout = layout;
   }

   public void setLayout(int layout) {
      this.layout = layout;
   }

   public int getLayout() {
      return layout;
   }
}
