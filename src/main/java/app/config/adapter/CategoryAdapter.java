/*
 * Shows a list of Category items as rows of name and type with a check icon, and passes row taps
 * to a listener the caller sets. The icon is first picked from two static flags shared by every
 * adapter instance, or from the item's own selected value. It is then picked again from the
 * category that SettingsActivity.findCategory returns for the item's type.
 */
package app.config.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevia.gcuflashingapp.R;
import com.dorbevia.gcuflashingapp.activities.SettingsActivity;

import app.flash.model.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private List<Category> categories;

    private OnItemClickListener listener;

    /**
     * These flags are static, so setting them affects every adapter instance; when
     * useGlobalSelection is true, selectAllFlag alone picks the icon for all rows.
     */
    public static boolean useGlobalSelection;
    public static boolean selectAllFlag;

    public CategoryAdapter(List<Category> categories) {
        this.categories = categories;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder categoryViewHolder, int i) {
        Category ci = categories.get(i);
        // Row text is the name, then the type in brackets; for example, name A and type B shows as
        // "A (B)".
        categoryViewHolder.categoryNameView.setText(ci.getName() + " (" + ci.getType() + ")");

        if (useGlobalSelection) {
            if (selectAllFlag) {
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_black_24dp);
            } else {
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_white_24dp);
            }
        } else {
            // A selected value of 1 gives the black check icon; any other value, including 0,
            // gives the white one.
            if (ci.getSelected() == 1) {
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_black_24dp);
            } else {
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_white_24dp);
            }
        }

        // If the looked-up category's selected value is 0 or 1, its icon replaces the one chosen
        // above; any other value leaves that icon in place.
        Category category = SettingsActivity.findCategory(categories.get(i).getType());

        if (category.getSelected() == 0) {
            categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_white_24dp);
        } else if (category.getSelected() == 1) {
            categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_black_24dp);
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_list_row, viewGroup, false);
        return new CategoryViewHolder(itemView);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView categoryNameView;
        private ImageView iconView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryNameView = (TextView)itemView.findViewById(R.id.categoryName);
            iconView = (ImageView)itemView.findViewById(R.id.imageView);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position in the adapter, and the listener
            // receives it along with the tapped view.
            listener.onItemClick(getAdapterPosition(), v);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

}
