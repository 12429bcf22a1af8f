package ru.NorneNia.AutoStatic.App.adapters;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Адаптер для страниц с фрагментами и их вкладками
 */

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    /** Список фрагментов */
    private List<Fragment> fragments;

    /** Список заголовков */
    private List<String> titles;

    /** Список идентификаторов */
    private List<Integer> tabIds;


    /**
     * Конструктор адаптера
     *
     * @param fm - менеджер фрагментов
     */

    public TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {

        super(fm);
        // The three lists stay index-aligned, so entry i of each describes the same tab.
        this.fragments = new ArrayList<>();
        this.titles = new ArrayList<>();
        this.tabIds = new ArrayList<>();
    }


    /** Количество страниц */
    @Override
    public int getCount() {
        // Counts fragments only, so titles and tab ids must have the same size.
        return fragments.size();
    }

    /** Заголовок страницы */
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Добавляет новую вкладку
     *
     * @param fragment - новый фрагмент
     * @param title - название фрагмента
     * @param tabIndex - код вкладки
     */
    public void addTab(Fragment fragment, String title, int tabIndex) {
        // Appends to all three lists together to keep them aligned.
        fragments.add(fragment);
        titles.add(title);
        tabIds.add(tabIndex);
    }

    /** Фрагмент страницы */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Возвращает код вкладки
     *
     * @param position - позиция
     * @return код вкладки
     */
    public int getTabId(int position) {
        // Unboxes the stored Integer; an out-of-range position throws.
        return tabIds.get(position);
    }
}
