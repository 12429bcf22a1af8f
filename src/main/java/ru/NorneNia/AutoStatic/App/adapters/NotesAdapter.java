/*
 * Shows a list of Link notes in a RecyclerView with help cards mixed in by view type: type 1
 * inflates a help card and any other type a note card. Note cards show a date, a body and an
 * optional title, and their menu button opens a popup whose choices go to the MenuActionListener
 * with the row's position. Help cards can be closed, or hidden for good by saving a setting, and
 * both actions remove index 0 from the list. removeNote lets the owner drop a given note, found by
 * equality. Each step sets a sub_name marker, which is passed with the tag to reportError when an
 * exception is caught.
 */
package ru.NorneNia.AutoStatic.App.adapters;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.items.Link;
import ru.NorneNia.AutoStatic.App.items.MenuActionListener;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class NotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, changed in place by removeItemAt and removeNote.
     */
    private List<Link> items;
    /**
     * Receives popup menu choices together with the row position that was captured when the row
     * was bound.
     */
    private MenuActionListener listener;

    /**
     * Set by each NoteHolder constructor to its view; only its context is used, to build popup
     * menus.
     */
    private View rootView;
    private AutoStaticData app;
    private AppSignatureHelper strings;

    private String tag;
    private String noDataMessage = "";

    public NotesAdapter(List<Link> newItems, MenuActionListener listener, AutoStaticData app,
                        AppSignatureHelper strings) {
        this.items    = newItems;
        this.listener = listener;
        this.app      = app;
        this.strings  = strings;

        this.tag           = this.strings.decodeEntry(19);
        this.noDataMessage = this.app.getContext().getResources().getString(R.string.Err_no_data);
    }

    /**
     * Removes by index, sends the single removal, and then sends a full data-set change, which
     * rebinds the rows so each note's captured position is refreshed.
     */
    private void removeItemAt(int index) {
        String sub_tag = this.tag + strings.decodeEntry(252);
        String sub_name = "1";

        try {

            // удаляем запись из данных
            this.items.remove(index);

            // удаляем запись из списка
            sub_name = "2";
            notifyItemRemoved(index);

            // переграфическиваем список
            sub_name = "3";
            notifyDataSetChanged();

        } catch (Exception ex) {
            app.reportError(sub_tag, sub_name, ex);
        }
    }

    private void bindNote(final NotesAdapter.NoteHolder holder, final int position) {
        String sub_tag  = this.tag + strings.decodeEntry(251);
        String sub_name = null;

        try {
            sub_name = "1";
            // берем значение одной заметки
            final Link item = this.items.get(position);
            final int count = getItemCount();
            String entryKey;

            // A note id of zero or below shows only the no-data text, with the date, body and menu
            // button hidden.
            if (item.getNoteId() <= 0 || count <= 0) {
                // отображаем отсутствие данных
                sub_name = "5";
                holder.nameText.setText(this.noDataMessage);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.dateText.setVisibility(View.GONE);
                holder.bodyText.setVisibility(View.GONE);
                holder.menuButton.setVisibility(View.GONE);

            } else {
                // отображаем заметку
                sub_name = "2";
                // entryKey is reused, first for the date and then for the title.
                entryKey = item.getDate();
                holder.dateText.setText(entryKey);
                holder.bodyText.setText(item.getBody());
                holder.dateText.setVisibility(View.VISIBLE);
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.menuButton.setVisibility(View.VISIBLE);

                entryKey = item.getTitle();
                // The title is hidden when it is null or empty.
                if (AppUtils.isNotNullOrEmpty(entryKey)) {
                    holder.nameText.setText(entryKey);
                    holder.nameText.setVisibility(View.VISIBLE);
                }
                else holder.nameText.setVisibility(View.GONE);

                sub_name = "3";
                // подготавливаем реакцию на событие нажатия кнопки
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new popup is built on each tap from rootView's context and anchored on
                        // the menu icon.
                        PopupMenu popup = new PopupMenu(rootView.getContext(), holder.menuButton);
                        popup.inflate(R.menu.popup_menu_plans);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The position passed is the one captured when this row was bound;
                                // returning false reports the menu click as not consumed.
                                listener.onMenuAction(item, position);
                                return false;
                            }
                        });
                        popup.show();
                    }
                });

                sub_name = "4";
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }

        } catch (Exception ex) {
            app.reportError(sub_tag, sub_name, ex);
        }
    }

    /**
     * okID is captured for the hide button, which stores "galka_" plus it with value 1; for
     * example, index 3 gives the key "galka_3".
     */
    private void bindHelp (final NotesAdapter.NotesHelpHolder holder, final int position) {
        String sub_tag  = this.tag + strings.decodeEntry(89);
        String sub_name = null;

        try {
            sub_name = "1";
            final Link item = this.items.get(position);

            // получаем данные из записи
            final int    okID    = item.getHelpIndex();
            final String helpStr = item.getHelpText();

            sub_name = "2";
            holder.helpText.setText(helpStr);

            // задаем функцию для кнопки закрытия подсказки
            sub_name = "3";
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // удаляем запись
                    removeItemAt(0);
                }
            });

            // задаем функцию для кнопки отзыва подсказки
            sub_name = "4";
            holder.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // сохраняем запись о галочке подсказки
                    app.saveSettingNumber("galka_" + okID, 1);
                    // удаляем запись
                    removeItemAt(0);
                }
            });

        } catch (Exception ex) {
            app.reportError(sub_tag, sub_name, ex);
        }
    }

    /**
     * Finds the note with indexOf, which compares by equals and takes the first match. If nothing
     * matches, index is -1 and List.remove throws IndexOutOfBoundsException, which is caught and
     * reported. After the removal, notifyItemRangeChanged rebinds the rows from the gap onward, so
     * the positions their menu listeners captured are updated.
     */
    public void removeNote(Link item) {
        String sub_tag = this.tag + strings.decodeEntry(252);
        String sub_name = "1";

        try {
            // получаем позицию заметки в списке
            int index = this.items.indexOf(item);

            // удаляем заметку из данных
            this.items.remove(index);

            // удаляем заметку из списка
            sub_name = "2";
            notifyItemRemoved(index);

            // переграфическиваем список
            sub_name = "3";
            notifyItemRangeChanged(index, getItemCount());

        } catch (Exception ex) {
            app.reportError(sub_tag, sub_name, ex);
        }
    }

    @Override
    public int getItemCount() {
        // Counts help cards and notes alike.
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The Link decides its own row type; onCreateViewHolder treats 1 as a help card and any
        // other value as a note.
        Link item = this.items.get(position);
        return item.getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates these two holder classes, so every holder that is not a
        // help holder is a NoteHolder and the cast holds.
        if (holder instanceof NotesAdapter.NotesHelpHolder) bindHelp((NotesHelpHolder) holder, position);
        else bindNote((NoteHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        if (viewType == 1) {
            view = inflater.inflate(R.layout.item_card_help, parent, false);
            return new NotesAdapter.NotesHelpHolder(view);

        } else {
            view = inflater.inflate(R.layout.item_card_notes, parent, false);
            return new NotesAdapter.NoteHolder(view);
        }

    }

    /**
     * Looks up a note card's views; an exception during lookup is reported and leaves the later
     * fields null.
     */
    class NoteHolder extends RecyclerView.ViewHolder {
        private CardView                  card;
        private TextView                  bodyText;
        private TextView                  dateText;
        private TextView                  nameText;
        private AppCompatImageView        menuButton;

        public NoteHolder(View view) {
            super(view);

            String sub_tag  = tag + strings.decodeEntry(253);
            String sub_name = null;

            try {
                // связываем разметку с текущим холдером
                sub_name = "1";
                // Writes the adapter-wide rootView, whose context later builds the popup menus.
                rootView = view;

                // связываем содержимое холдера с полями разметки
                sub_name = "2";
                card       = rootView.findViewById(R.id.card_note_view);
                menuButton = rootView.findViewById(R.id.card_menu);
                nameText   = rootView.findViewById(R.id.card_note_name);
                bodyText   = rootView.findViewById(R.id.card_note_text);
                dateText   = rootView.findViewById(R.id.card_note_date);

            } catch (Exception ex) {
                app.reportError(sub_tag, sub_name, ex);
            }
        }
    }

    /**
     * Looks up the help card's text and two buttons; it leaves rootView untouched.
     */
    class NotesHelpHolder extends RecyclerView.ViewHolder {
        private Button       hideButton;
        private Button       closeButton;
        private TextView     helpText;

        public NotesHelpHolder(View view) {
            super(view);
            String sub_tag  = tag + strings.decodeEntry(253);
            String sub_name = null;

            try {
                sub_name = "1";

                // связываем содержимое холдера с полями разметки
                sub_name = "2";
                hideButton  = view.findViewById(R.id.card_button_hide);
                closeButton = view.findViewById(R.id.card_button_close);
                helpText    = view.findViewById(R.id.card_help_text);

            } catch (Exception ex) {
                app.reportError(sub_tag, sub_name, ex);
            }
        }
    }
}
