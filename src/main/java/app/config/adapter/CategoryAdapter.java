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

public class CategoryAdapter extends RecyclerView.g<CategoryAdapter.CategoryViewHolder> {

    private List<Category> categories;

    private OnItemClickListener listener;

    public static boolean useGlobalSelection;
    public static boolean selectAllFlag;

    public CategoryAdapter(List<Category> categories) {
        this.categories = categories;
    }

    @Override
    public void s(CategoryViewHolder categoryViewHolder, int i) {
        Category ci = categories.get(i);
        categoryViewHolder.categoryNameView.setText(ci.getCategoryName() + " (" + ci.getCategoryType() + ")");

        if (useGlobalSelection) {
            if (selectAllFlag) {
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_black_24dp);
            } else {
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_white_24dp);
            }
        } else {
            if (ci.getIsSelected() == 1) {
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_black_24dp);
            } else {
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_white_24dp);
            }
        }

        Category category = SettingsActivity.findCategory(categories.get(i).getCategoryType());

        if (category.getIsSelected() == 0) {
            categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_white_24dp);
        } else if (category.getIsSelected() == 1) {
            categoryViewHolder.iconView.setImageResource(R.drawable.ic_done_black_24dp);
        }
    }

    @Override
    public CategoryViewHolder u(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.category_list_row, viewGroup, false);
        return new CategoryViewHolder(itemView);
    }

    public class CategoryViewHolder extends RecyclerView.f0 implements View.OnClickListener {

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
            listener.onItemClick(j(), v);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int c() {
        return categories.size();
    }

}
