/*
 * Supplies the home screen grid with one cell per entry of the grid_array string resource, each
 * showing that name and the drawable at the same index of grid_image_array. Cells are recycled
 * through a view holder stored as the view's tag, so child lookups run only when a cell is first
 * inflated.
 */
package pritevo.regional.secondary.school.madhubani.bihar.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pritevo.regional.secondary.school.madhubani.bihar.R;

public class HomeGridAdapter extends BaseAdapter
{

    private Context context;
    String [] gridName;
    TypedArray gridImage;

    public HomeGridAdapter(Context context)
    {
        this.context = context;
        gridName = context.getResources().getStringArray(R.array.grid_array);
        // grid_image_array needs at least as many entries as grid_array, because getView indexes
        // both by the same position.
        gridImage = context.getResources().obtainTypedArray(R.array.grid_image_array);
    }

    @Override
    public int getCount() {
        return gridName.length;
    }

    /**
     * getItem and getItemId return placeholders; HomeActivity uses the click position directly
     * instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MyViewHolder viewHolder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means no recycled cell is available, so a new one is inflated and its
        // holder attached; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_grid_home_layout, parent, false);
            viewHolder = new MyViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MyViewHolder) convertView.getTag();
        }
        viewHolder.textViewName.setText(gridName[position]);
        viewHolder.imageView.setImageDrawable(gridImage.getDrawable(position));
        return convertView;
    }

    private class MyViewHolder
    {
        ImageView imageView;
        TextView textViewName;

        public MyViewHolder(View item) {
            textViewName = item.findViewById(R.id.grid_textView);
            imageView = item.findViewById(R.id.grid_imageview);
        }
    }
}
