/*
 * Shows a collapsible FAQ tree in a RecyclerView as a flat list of TreeNode items, in which an
 * open node's children sit right after it. Binding sets each card's title and answer, its link
 * handling, its indent from depth, and whether the icon or the answer is visible. A tap on a card
 * runs ToggleClickListener, which either splices a node's children into the list or takes them
 * out, or flips a leaf's answerShown flag. Nodes of view type 1 are help cards whose buttons
 * remove the first entry of the list. The list given to the constructor is changed in place, and
 * an adapter notification follows each change.
 */
package ru.NorneNia.AutoStatic.App.adapters;

import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.items.TreeNode;
import ru.NorneNia.AutoStatic.R;

public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Taken from the resolver at construction and put before each method's decoded name in error
     * reports.
     */
    private String logPrefix = "";
    private List<TreeNode> items;
    private AutoStaticData helper;
    private AppSignatureHelper resolver;
    /**
     * Set by every FaqViewHolder constructor to that holder's item view.
     */
    private View view;
    /**
     * Pixels per dp from the display density; applyIndent uses it for both the left and the
     * vertical margins.
     */
    private float pxPerDp;

    public FaqAdapter(List<TreeNode> list, AutoStaticData helper, AppSignatureHelper resolver) {
        super();
        this.items = list;
        this.helper = helper;
        this.resolver = resolver;
        this.logPrefix = this.resolver.decodeEntry(364);
        float density = this.helper.getContext().getResources().getDisplayMetrics().density;
        float dpPx = 1.0f;
        // Pixels per 1dp, kept as a float; applyIndent rounds each margin.
        pxPerDp = density * dpPx;
    }

    /**
     * Removes the node at pos and then refreshes every row. An exception such as an out-of-range
     * pos is reported instead of thrown.
     */
    private void removeAt(int pos) {
        // aStatFile holds the last step reached and goes to reportError with the exception.
        String methodName = "", aStatFile = "";
        methodName = logPrefix + resolver.decodeEntry(252);
        try {
            aStatFile = "1";
            items.remove(pos);
            aStatFile = "2";
            notifyItemRemoved(pos);
            aStatFile = "3";
            notifyDataSetChanged();
        } catch (Exception e) {
            helper.reportError(methodName, aStatFile, e);
        }
    }

    /**
     * Holds the views of item_card_faq: title, answer, divider line and tree icon.
     */
    class FaqViewHolder extends RecyclerView.ViewHolder {
        private CardView card;
        private TextView faqName;
        private TextView faqValue;
        private View faqLine;
        private AppCompatImageView faqIcon;

        public FaqViewHolder(View itemView) {
            super(itemView);
            String methodName = "", aStatFile = "";
            methodName = logPrefix + resolver.decodeEntry(253);
            try {
                aStatFile = "1";
                view = itemView;
                aStatFile = "2";
                card = (CardView) view.findViewById(R.id.card_faq_view);
                faqName = (TextView) view.findViewById(R.id.card_faq_name);
                faqValue = (TextView) view.findViewById(R.id.card_faq_value);
                faqLine = view.findViewById(R.id.card_faq_line);
                faqIcon = (AppCompatImageView) view.findViewById(R.id.icon_tree);
            } catch (Exception e) {
                helper.reportError(methodName, aStatFile, e);
            }
        }
    }

    /**
     * Gives the card new full-width, wrap-content LinearLayout params whose left margin grows with
     * depth. leftShift is depth × pxPerDp × the dp_padding_children integer. For example, with
     * density 2, a resource value of 10 and depth 3 it is round(3 × 2 × 10) = 60 px, and depth 0
     * gives no indent.
     */
    private void applyIndent(View view, int depth) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        int integDepth = Integer.valueOf(helper.getContext().getResources().getInteger(R.integer.dp_padding_children));
        int leftShift = Math.round(depth * pxPerDp * integDepth);
        // вертикальный отступ 4dp сверху и снизу
        int verInd = Math.round(pxPerDp * 4);
        // With density 2.625, verInd is round(10.5) = 11 px, used for both the top and the bottom
        // margin.
        layoutParams.setMargins(leftShift, verInd, 0, verInd);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Binds a content node. Any exception is reported along with the step reached, so a failed
     * bind leaves the card partly filled and is not thrown.
     */
    private void bindFaqHolder(FaqViewHolder holder, final int pos) {
        String methodName = "", aStatFile = "";
        methodName = logPrefix + resolver.decodeEntry(251);
        try {
            aStatFile = "1";
            TreeNode treeNode = items.get(pos);
            int size = getItemCount();
            if (size > 0) {
                aStatFile = "1.1";
                holder.faqName.setText(treeNode.getTitle());
                holder.faqValue.setText(treeNode.getAnswer());
                aStatFile = "1.2";
                // Scans every span over the whole answer; one URLSpan is enough to turn on link
                // handling.
                Boolean foundSpan = false;
                if(treeNode.getAnswer() != null){
                    Object[] spans = treeNode.getAnswer().getSpans(0, treeNode.getAnswer().toString().length(), Object.class);
                    for(Object oSpan : spans){
                        if(oSpan instanceof URLSpan){
                            foundSpan = true;
                        }
                    }
                }
                aStatFile = "1.3";
                // The reset to null matters because holders are recycled: a view last bound to an
                // answer with links would otherwise keep LinkMovementMethod.
                if(foundSpan){
                    holder.faqValue.setMovementMethod(LinkMovementMethod.getInstance()); // важно для линкОв
                }else{
                    holder.faqValue.setMovementMethod(null); // нет ссылок не устанавливать
                }
                aStatFile = "2";
                // An expandable node shows only its title and the open or closed icon. open
                // means its children are currently inserted below it.
                if (treeNode.isExpandable()) {
                    aStatFile = "2.1";
                    if (treeNode.isOpen()) {
                        holder.faqIcon.setBackgroundResource(R.drawable.icon_tree_show);
                    } else {
                        holder.faqIcon.setBackgroundResource(R.drawable.icon_tree_hide);
                    }
                    holder.faqIcon.setVisibility(View.VISIBLE);
                    aStatFile = "2.2";
                    holder.faqLine.setVisibility(View.GONE);
                    holder.faqValue.setVisibility(View.GONE);
                } else {
                    aStatFile = "2.3";
                    holder.faqIcon.setVisibility(View.GONE);
                    // A leaf shows its answer only while answerShown is set. The click listener flips
                    // that flag.
                    if(treeNode.isAnswerShown()){
                        holder.faqLine.setVisibility(View.VISIBLE);
                        holder.faqValue.setVisibility(View.VISIBLE);
                    }else{
                        holder.faqLine.setVisibility(View.GONE);
                        holder.faqValue.setVisibility(View.GONE);
                    }
                }
                aStatFile = "2.4";
                // The indent is set again on every bind, because a recycled card may have shown a
                // node of another depth.
                applyIndent(holder.card, treeNode.getDepth());
                aStatFile = "3";
                // The listener reads the holder's current adapter position at click time.
                holder.card.setOnClickListener(new ToggleClickListener(holder, pos));
            }
        } catch (Exception e) {
            helper.reportError(methodName, aStatFile, e);
        }
    }

    /**
     * Toggles the node at the holder's current position. It expands or collapses children for
     * expandable nodes and shows or hides text for leaves.
     */
    private class ToggleClickListener implements View.OnClickListener {
        private FaqViewHolder faqHolder;
        /**
         * Starts as the bind-time position, but every click overwrites it with the holder's
         * current adapter position.
         */
        private int position;

        ToggleClickListener(FaqViewHolder holder, int pos) {
            super();
            this.faqHolder = holder;
            this.position = pos;
        }

        @Override
        public void onClick(View v) {
            String methodName = "", aStatFile = "";
            methodName = logPrefix + resolver.decodeEntry(15);
            try {
                aStatFile = "1";
                // Reading the live position keeps the toggle correct after rows above were
                // inserted or removed. If the holder has no position, getAdapterPosition returns
                // -1, items.get throws, and the error is reported.
                position = faqHolder.getAdapterPosition();
                TreeNode treeNode = items.get(position);
                aStatFile = "2";
                // узел с потомками: раскрыть или свернуть, иначе показать/скрыть текст
                if (treeNode.isExpandable()) {
                    boolean selected = treeNode.isOpen();
                    // The old open value decides the direction. If the node was not open,
                    // its children are inserted; if it was, they are removed.
                    treeNode.setOpen(!selected);
                    aStatFile = "3";
                    if (!selected) {
                        // The children go right after the node. For example, a node at 2 with 3
                        // children puts them at 3, 4 and 5 and moves later rows down by 3.
                        items.addAll(position + 1, treeNode.getChildren());
                        notifyItemRangeChanged(position + 1, treeNode.getChildren().size());
                        notifyItemRangeInserted(position + 1, treeNode.getChildren().size());
                        aStatFile = "4";
                        faqHolder.faqIcon.setBackgroundResource(R.drawable.icon_tree_show);
                    } else {
                        aStatFile = "5";
                        List<TreeNode> children = treeNode.getChildren();
                        for (int j = 0; j < children.size(); j++) {
                            // Hides the answers of the direct children, so they appear collapsed
                            // when the node is opened again.
                            children.get(j).setAnswerShown(false);
                        }
                        aStatFile = "6";
                        // Each pass removes whatever sits right after the node, once for each
                        // direct child. With the node at 2 and 3 children, index 3 is removed
                        // three times, which takes out the rows that were at 3, 4 and 5.
                        for (int i = 1; i <= treeNode.getChildren().size(); i++) {
                            items.remove(position + 1);
                            notifyItemRemoved(position + 1);
                        }
                        aStatFile = "7";
                        aStatFile = "8";
                        faqHolder.faqIcon.setBackgroundResource(R.drawable.icon_tree_hide);
                    }
                } else {
                    aStatFile = "9";
                    // The leaf's views are changed directly on this holder with no adapter
                    // notification; on the next bind, bindFaqHolder rebuilds the same state from
                    // answerShown.
                    boolean vis = treeNode.isAnswerShown();
                    treeNode.setAnswerShown(!vis);
                    aStatFile = "10";
                    if(vis){
                        faqHolder.faqLine.setVisibility(View.GONE);
                        faqHolder.faqValue.setVisibility(View.GONE);
                    }else{
                        faqHolder.faqLine.setVisibility(View.VISIBLE);
                        faqHolder.faqValue.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                helper.reportError(methodName, aStatFile, e);
            }
        }
    }

    /**
     * Holds the views of item_card_help: two buttons and the help text.
     */
    class FaqHelpViewHolder extends RecyclerView.ViewHolder {
        private Button hButton1, hButton2;
        private TextView hText;

        public FaqHelpViewHolder(View v) {
            super(v);
            String methodName = "", aStatFile = "";
            methodName = logPrefix + resolver.decodeEntry(253);
            try {
                aStatFile = "1";
                aStatFile = "2";
                hButton1 = (Button) v.findViewById(R.id.card_button_hide);
                hButton2 = (Button) v.findViewById(R.id.card_button_close);
                hText = v.findViewById(R.id.card_help_text);
            } catch (Exception e) {
                helper.reportError(methodName, aStatFile, e);
            }
        }
    }

    /**
     * Shows the node's help text. Both buttons remove the first entry of the list (position 0);
     * the hide button first saves 1 under the key "galka_" followed by the node's index.
     */
    private void bindHelpHolder(FaqHelpViewHolder holder, final int pos) {
        String methodName = "", aStatFile = "";
        methodName = logPrefix + resolver.decodeEntry(89);
        try {
            aStatFile = "1";
            TreeNode treeNode = items.get(pos);
            // Captured at bind time for the hide button's settings key.
            int stop = treeNode.getIndex();
            String text = treeNode.getHelpText();
            aStatFile = "2";
            holder.hText.setText(text);
            aStatFile = "3";
            holder.hButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAt(0);
                }
            });
            aStatFile = "4";
            holder.hButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helper.saveSettingNumber("galka_" + stop, 1);
                    removeAt(0);
                }
            });
        } catch (Exception e) {
            helper.reportError(methodName, aStatFile, e);
        }
    }

    /**
     * Counts the nodes now in the flat list, so the count changes as nodes open and close.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any holder that is not a FaqHelpViewHolder is cast to FaqViewHolder.
        if (holder instanceof FaqHelpViewHolder) {
            bindHelpHolder((FaqHelpViewHolder) holder, position);
        } else {
            bindFaqHolder((FaqViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = null;
        // Nodes of viewType 1 use the help layout; all others use the FAQ card.
        int IS_HELP = 1;
        if (viewType == IS_HELP) {
            view = inflater.inflate(R.layout.item_card_help, parent, false);
            return new FaqHelpViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.item_card_faq, parent, false);
            return new FaqViewHolder(view);
        }
    }
}
