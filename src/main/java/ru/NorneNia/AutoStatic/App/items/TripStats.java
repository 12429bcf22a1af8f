/*
 * Collects statistics one record at a time. Setters fill per-record state (amounts, liters,
 * points, mileage range, fuel section and tree indexes) and mark it dirty. saveRecord then folds
 * that state into four per-section arrays and lists, one per fuel kind, and resets for the next
 * record. The add*Total, increment* and update*Mileage methods feed run-wide totals that reset
 * leaves alone. Once all records are saved, buildTotalsJson turns the totals into nested JSON, and
 * addFuelConsumptions writes per-record consumption text into the Book tree.
 */
package ru.NorneNia.AutoStatic.App.items;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;

public final class TripStats {
    private String logPrefix = "";

    /**
     * Lets only the first setFuelType call take effect. Nothing sets it back to true.
     */
    private boolean fuelTypeUnset = true;
    /**
     * Set by the per-record value setters. saveRecord folds a record only while this is true, and
     * reset clears it.
     */
    private boolean dirty = false;
    /**
     * folderIndex, categoryIndex and itemIndex locate the record's Book in the tree, with -1
     * meaning unset. mileageLow and mileageHigh are the current record's range. minMileage and
     * maxMileage span the whole run, with 0 meaning not seen yet.
     */
    private int folderIndex, categoryIndex, itemIndex, mileageHigh, mileageLow, minMileage, maxMileage, fuelType;
    private int fuelCount, totalCount;
    /**
     * Every fuel array here and below has four slots indexed by section: 0 null, 1 diesel, 2
     * petrol, 3 gas. These match the record lists and the JSON keys.
     */
    private int[] fuelMinMileage, fuelMaxMileage;
    private double lastAmountPlus, lastAmountMinus, lastLitersPlus, lastLitersMinus, lastPointsPlus, lastPointsMinus, totalAmountPlus, totalAmountMinus, totalPartsPlus, totalPartsMinus, totalWorkPlus, totalWorkMinus;
    private double[] fuelAmountPlus, fuelAmountMinus, lastFuelAmountPlus, lastFuelAmountMinus, fuelLitersPlus, fuelLitersMinus, fuelPointsPlus, fuelPointsMinus;
    /**
     * Saved records per section, kept in saveRecord call order. addConsumptionsFor pairs
     * neighbours by this order.
     */
    private List<ReadingProgress> recordsNull, recordsDiesel, recordsPetrol, recordsGas;
    /**
     * The current record's section, from 0 to 3, or -1 before setSection is called. saveRecord
     * treats -1 as 0.
     */
    private int section;
    private AppSignatureHelper stringTable;
    private AutoStaticData errorReporter;

    public TripStats(Context aContext) {
        lastAmountPlus = 0.0;
        lastAmountMinus = 0.0;
        lastLitersPlus = 0.0;
        lastLitersMinus = 0.0;
        lastPointsPlus = 0.0;
        lastPointsMinus = 0.0;
        totalAmountPlus = 0.0;
        totalAmountMinus = 0.0;
        totalPartsPlus = 0.0;
        totalPartsMinus = 0.0;
        totalWorkPlus = 0.0;
        totalWorkMinus = 0.0;
        folderIndex = -1;
        categoryIndex = -1;
        itemIndex = -1;
        minMileage = 0;
        maxMileage = 0;
        totalCount = 0;
        section = -1;
        fuelAmountPlus = new double[]{0.0, 0.0, 0.0, 0.0};
        fuelAmountMinus = new double[]{0.0, 0.0, 0.0, 0.0};
        fuelLitersPlus = new double[]{0.0, 0.0, 0.0, 0.0};
        fuelLitersMinus = new double[]{0.0, 0.0, 0.0, 0.0};
        fuelPointsPlus = new double[]{0.0, 0.0, 0.0, 0.0};
        fuelPointsMinus = new double[]{0.0, 0.0, 0.0, 0.0};
        fuelMinMileage = new int[]{0, 0, 0, 0};
        fuelMaxMileage = new int[]{0, 0, 0, 0};
        fuelCount = 0;
        lastFuelAmountPlus = new double[]{0.0, 0.0, 0.0, 0.0};
        lastFuelAmountMinus = new double[]{0.0, 0.0, 0.0, 0.0};
        recordsNull = new ArrayList<>();
        recordsDiesel = new ArrayList<>();
        recordsPetrol = new ArrayList<>();
        recordsGas = new ArrayList<>();
        stringTable = new AppSignatureHelper(aContext);
        errorReporter = new AutoStaticData(aContext);
        // Prefix for every log tag built in this class.
        logPrefix = this.stringTable.decodeEntry(346);
    }

    /**
     * Computes fuel use per distance between neighbouring records of one section and stores it as
     * a text param on the matching Book, changing books in place. Pairs with zero distance get
     * nothing, and so do records whose item index is negative.
     */
    private List<Book> addConsumptionsFor(List<Book> books, List<ReadingProgress> recordsFor, int mode) {
        ReadingProgress currentBook, previousBook;
        int pageStep, consumption, recordIndex, totalRecords;
        double currentConsumption;
        String newField, noView, consumptionText;
        boolean addCons;

        String logTag = this.logPrefix + this.stringTable.decodeEntry(362);
        String logMsg = null;
        try {
            logMsg = "1";
            newField = errorReporter.getContext().getString(R.string.add_fuel_consumption);
            logMsg = "1.1";
            // When this flag is set, the current record's liters are used; otherwise the partner
            // record's liters are used.
            addCons = AppUtils.isFlagOne(errorReporter.getSettingNumber("Новая формула"));
            logMsg = "1.2";
            // The unit text from the setting named Расстояние follows the consumption figure after
            // a space.
            noView = " " + errorReporter.getSettingText("Расстояние");
            logMsg = "2";
            // With one record or none there is no pair to compare.
            if (recordsFor.size() <= 1) {
                return books;
            }

            logMsg = "2.1";
            // modes 0 and 2 compare each record with the next one, the others with the previous one
            if (mode == 0 || mode == 2) {
                // Both branches visit size - 1 pairs. With records A, B, C, modes 0 and 2 compare
                // A with B and B with C, while the other modes compare B with A and C with B.
                recordIndex = 0;
                totalRecords = recordsFor.size() - 1;
                pageStep = 1;
            } else {
                recordIndex = 1;
                totalRecords = recordsFor.size();
                pageStep = -1;
            }
            logMsg = "3";
            while (recordIndex < totalRecords) {
                logMsg = "4";
                previousBook = recordsFor.get(recordIndex + pageStep);
                currentBook = recordsFor.get(recordIndex);
                logMsg = "5";
                consumption = Math.abs(previousBook.getMileage() - currentBook.getMileage());
                logMsg = "6";
                currentConsumption = addCons ? currentBook.getLiters() : previousBook.getLiters();
                logMsg = "7";
                // Example: a partner at 10000 and a current record at 10500 with 40 liters gives
                // 40 * 100 / 500 = 8 before formatting. Equal mileages give 0 and an empty text.
                consumptionText = (consumption <= 0) ? "" : errorReporter.formatSum(AppUtils.formatTwoDecimals((currentConsumption * 100) / consumption)) + " л/100" + noView;
                logMsg = "8";
                if (AppUtils.isNotNullOrEmpty(consumptionText)) {

                    logMsg = "8.1";
                    // These hold the folder, category and item indexes from saveRecord. -1 means unset.
                    // A negative current index skips the record. Otherwise the non-negative
                    // indexes choose how deep the nested group lookup goes.
                    int bookPosition = currentBook.getFolderIndex(), bImNum = currentBook.getCategoryIndex(), position = currentBook.getItemIndex();
                    logMsg = "8.2";
                    if (position >= 0) {
                        if (bookPosition >= 0) {
                            if (bImNum >= 0) {
                                // Folder and category both set: the path is child [category] of
                                // books[folder], then that child's child [item].
                                logMsg = "8.3";
                                ((Book) ((Book) books.get(bookPosition).getGroup().getChildren().get(bImNum)).getGroup().getChildren().get(position)).putParam(newField, consumptionText);
                            } else {
                                // Folder only: child [item] of books[folder].
                                logMsg = "8.4";
                                ((Book) books.get(bookPosition).getGroup().getChildren().get(position)).putParam(newField, consumptionText);
                            }
                        } else {
                            if (bImNum >= 0) {
                                // Category only: the category index is used as the top-level
                                // index, then child [item].
                                logMsg = "8.5";
                                ((Book) books.get(bImNum).getGroup().getChildren().get(position)).putParam(newField, consumptionText);
                            } else {
                                // Neither set: the item index is used directly as the top-level
                                // index into books.
                                logMsg = "8.6";
                                books.get(position).putParam(newField, consumptionText);
                            }
                        }
                    }
                }
                recordIndex++;
            }
        } catch (Exception ex) {
            // An error stops the walk, but entries already written stay in books.
            errorReporter.sendErrorReport(logTag, logMsg, ex);
        }
        return books;
    }

    /**
     * Runs addConsumptionsFor over the four section lists in order 0 to 3. Each call catches its
     * own errors, so one failing list does not stop the rest. The list is changed in place and
     * then returned.
     */
    public List<Book> addFuelConsumptions(List<Book> books, int mode) {
        String logTag = this.logPrefix + this.stringTable.decodeEntry(361);
        String logMsg = null;
        try {
            logMsg = "1";
            addConsumptionsFor(books, recordsNull, mode);
            logMsg = "2";
            addConsumptionsFor(books, recordsDiesel, mode);
            logMsg = "3";
            addConsumptionsFor(books, recordsPetrol, mode);
            logMsg = "4";
            addConsumptionsFor(books, recordsGas, mode);
        } catch (Exception ex) {
            errorReporter.sendErrorReport(logTag, logMsg, ex);
        }
        return books;
    }

    /**
     * Builds a JSON object with two entries, total_opers and total_fuels, each holding a nested
     * JSON object serialized as a string. Returns an empty object if any step fails.
     */
    public JSONObject buildTotalsJson(boolean includeServices) {
        JSONObject aFuels;
        int price;
        int curRas;
        JSONObject objAll = new JSONObject();

        double ratio1, ratio2, ratio3, ratio4, total0, total2;

        String logTag = this.logPrefix + this.stringTable.decodeEntry(347);
        String logMsg = null;

        try {
            JSONObject aTotals = new JSONObject();
            logMsg = "1";
            // total0 and total2 always include work; total1 and total3 include it only when
            // includeServices is true.
            total0 = totalAmountPlus + totalPartsPlus + totalWorkPlus;

            total2 = totalAmountMinus + totalPartsMinus + totalWorkMinus;
            logMsg = "2";
            double total1 = 0, total3 = 0;

            if (!includeServices) {
                total1 = totalAmountPlus + totalPartsPlus;
                total3 = totalAmountMinus + totalPartsMinus;
            } else {
                total1 = totalAmountPlus + totalPartsPlus + totalWorkPlus;
                total3 = totalAmountMinus + totalPartsMinus + totalWorkMinus;
            }
            logMsg = "3";
            // The run distance counts only when both ends were seen. A missing end gives 0, and
            // then all per-distance ratios stay 0.
            if (minMileage > 0 && maxMileage > 0) {
                curRas = maxMileage - minMileage;
            } else {
                curRas = 0;
            }

            logMsg = "4";
            // Example: minMileage 10000, maxMileage 12000 and total1 3000 give 3000 / 2000 = 1.5
            // per distance unit.
            if (total1 > 0 && curRas > 0) {
                ratio1 = total1 / curRas;
            } else {
                ratio1 = 0;
            }

            logMsg = "5";
            if (total3 > 0 && curRas > 0) {
                ratio2 = total3 / curRas;
            } else {
                ratio2 = 0;
            }

            logMsg = "6";
            aTotals.put("total_count", totalCount);
            aTotals.put("total_rastoayn", curRas);
            aTotals.put("total_amount_plus", totalAmountPlus);
            aTotals.put("total_amount_minus", totalAmountMinus);
            aTotals.put("total_zapch_plus", totalPartsPlus);
            aTotals.put("total_zapch_minus", totalPartsMinus);
            aTotals.put("total_work_plus", totalWorkPlus);
            aTotals.put("total_work_minus", totalWorkMinus);
            aTotals.put("total_all_amount_plus", total0);
            aTotals.put("total_all_amount_minus", total2);
            aTotals.put("total_price_km_plus", ratio1);
            aTotals.put("total_price_km_minus", ratio2);

            objAll.put("total_opers", aTotals.toString());

            logMsg = "7";
            aFuels = new JSONObject();
            logMsg = "8";
            // One entry per section, keyed by the names below.
            for (int i = 0; i < 4; i++) {
                boolean changed = false;
                JSONObject oneFuel = new JSONObject();

                ratio1 = 0;
                ratio2 = 0;
                ratio3 = 0;
                ratio4 = 0;

                logMsg = "9";
                String fuelName = "";
                switch (i) {
                    case 0:
                        fuelName = "total_fuel_null";
                        break;
                    case 1:
                        fuelName = "total_fuel_dt";
                        break;
                    case 2:
                        fuelName = "total_fuel_benzin";
                        break;
                    case 3:
                        fuelName = "total_fuel_gaz";
                        break;
                }

                logMsg = "10";
                // Per-section distance, built the same way as the run distance.
                if (fuelMinMileage[i] > 0 && fuelMaxMileage[i] > 0) {
                    price = fuelMaxMileage[i] - fuelMinMileage[i];
                } else {
                    price = 0;
                }

                logMsg = "11";
                if (fuelAmountPlus[i] > 0 && price > 0) {
                    ratio1 = fuelAmountPlus[i] / price;

                    // changed is set only when a ratio is computed, which needs a positive
                    // distance and a positive amount or liters value. Points alone do not count.
                    changed = true;
                }

                logMsg = "12";
                if (fuelAmountMinus[i] > 0 && price > 0) {
                    ratio2 = fuelAmountMinus[i] / price;

                    changed = true;
                }

                logMsg = "13";
                if (fuelLitersPlus[i] > 0 && price > 0) {
                    // Example: 60 liters over 750 gives 60 * 100 / 750 = 8 liters per 100 distance
                    // units.
                    ratio3 = (fuelLitersPlus[i] * 100) / price;

                    changed = true;
                }

                logMsg = "14";
                if (fuelLitersMinus[i] > 0 && price > 0) {
                    ratio4 = (fuelLitersMinus[i] * 100) / price;

                    changed = true;
                }

                logMsg = "15";
                // Sections with no computed ratio are left out of total_fuels.
                if (changed) {
                    oneFuel.put("total_rastoayn", price);
                    oneFuel.put("total_amount_plus", fuelAmountPlus[i]);
                    oneFuel.put("total_amount_minus", fuelAmountMinus[i]);
                    oneFuel.put("total_balli_plus", fuelPointsPlus[i]);
                    oneFuel.put("total_balli_minus", fuelPointsMinus[i]);
                    oneFuel.put("total_litr_plus", fuelLitersPlus[i]);
                    oneFuel.put("total_litr_minus", fuelLitersMinus[i]);
                    oneFuel.put("total_expenses_plus", ratio3);
                    oneFuel.put("total_expenses_minus", ratio4);
                    oneFuel.put("total_price_km_plus", ratio1);
                    oneFuel.put("total_price_km_minus", ratio2);

                    aFuels.put(fuelName, oneFuel.toString());
                }
            }

            logMsg = "16";
            // These two keys are always written, even when no section entry is.
            aFuels.put("total_count", fuelCount);
            aFuels.put("total_type_fuel", fuelType);

            objAll.put("total_fuels", aFuels.toString());

        } catch (Exception ex) {
            errorReporter.sendErrorReport(logTag, logMsg, ex);
            return new JSONObject();
        }

        return objAll;
    }

    /**
     * Closes the current record. If dirty, it adds the record's values to its section's totals,
     * widens that section's mileage range and appends a ReadingProgress to the section's list. It
     * then resets the per-record state in either case.
     */
    public void saveRecord() {
        String logTag = this.logPrefix + this.stringTable.decodeEntry(360);
        String logMsg = null;
        try {
            logMsg = "1";
            if (dirty) {
                logMsg = "2";
                if (section == -1) {
                    section = 0;
                }
                logMsg = "3";
                fuelAmountPlus[section] += lastAmountPlus;
                fuelAmountMinus[section] += lastAmountMinus;

                // Overwritten rather than summed, so each slot holds only the latest saved record
                // of that section, for use by undoLastAmounts.
                lastFuelAmountPlus[section] = lastAmountPlus;
                lastFuelAmountMinus[section] = lastAmountMinus;

                logMsg = "4";
                fuelLitersPlus[section] += lastLitersPlus;
                fuelLitersMinus[section] += lastLitersMinus;

                logMsg = "5";
                fuelPointsPlus[section] += lastPointsPlus;
                fuelPointsMinus[section] += lastPointsMinus;

                logMsg = "6";
                // Zero mileage is ignored. The first nonzero value fills an empty slot, and later
                // values only widen the range.
                if (mileageLow != 0 && (fuelMinMileage[section] == 0 || mileageLow < fuelMinMileage[section])) {
                    fuelMinMileage[section] = mileageLow;
                }

                logMsg = "7";
                if (mileageHigh != 0 && (fuelMaxMileage[section] == 0 || mileageHigh > fuelMaxMileage[section])) {
                    fuelMaxMileage[section] = mileageHigh;
                }

                logMsg = "8";
                ReadingProgress aRecord = new ReadingProgress();
                aRecord.setFolderIndex(folderIndex);
                aRecord.setCategoryIndex(categoryIndex);
                aRecord.setItemIndex(itemIndex);
                // The mileage is used by addConsumptionsFor. Plus liters take priority over minus.
                // If neither is positive, liters is not set.
                aRecord.setMileage(mileageHigh);
                if (lastLitersPlus > 0) {
                    aRecord.setLiters(lastLitersPlus);
                }
                else if (lastLitersMinus > 0) {
                    aRecord.setLiters(lastLitersMinus);
                }

                logMsg = "9";
                // section is always 0 to 3 here, so exactly one list takes the record.
                switch (section) {
                    case 0:
                        recordsNull.add(aRecord);
                        break;
                    case 1:
                        recordsDiesel.add(aRecord);
                        break;
                    case 2:
                        recordsPetrol.add(aRecord);
                        break;
                    case 3:
                        recordsGas.add(aRecord);
                        break;
                }
            }

            logMsg = "10";
            // Runs even when nothing was dirty, so index setters called without any value setter
            // are discarded.
            reset();
        } catch (Exception ex) {
            errorReporter.sendErrorReport(logTag, logMsg, ex);
        }
    }

    /**
     * The three index setters do not set dirty. They only take effect alongside a setter that
     * does.
     */
    public void setFolderIndex(int newFolderIndex) {
        this.folderIndex = newFolderIndex;
    }

    /**
     * type 0 writes the minus side and any other type writes the plus side. The same rule holds
     * for every setter and adder here that takes a type.
     */
    public void setLastAmount(int type, double amount) {
        if (type == 0) {
            this.lastAmountMinus = amount;
        } else {
            this.lastAmountPlus = amount;
        }
        dirty = true;
    }

    /**
     * When alternative is false, subtracts each section's latest saved amounts from that section's
     * totals. Run totals and liters are not touched.
     */
    public void undoLastAmounts(Boolean alternative) {
        if (!alternative) {
            for (int i = 0; i < 4; i++) {
                fuelAmountPlus[i] -= lastFuelAmountPlus[i];
                fuelAmountMinus[i] -= lastFuelAmountMinus[i];
            }
        }
    }

    public void incrementFuelCount() {
        this.fuelCount++;
    }

    /**
     * Values other than 1, 2 or 3 become 0; for example, 7 and -1 both give section 0.
     */
    public void setSection(int type) {
        switch (type) {
            default:
                type = 0;
                break;
            case 1:
            case 2:
            case 3:
                break;
        }
        this.section = type;
        dirty = true;
    }

    /**
     * Run totals are kept across reset and feed buildTotalsJson.
     */
    public void addAmountTotal(int type, double amount) {
        if (type == 0) {
            this.totalAmountMinus += amount;
        } else {
            this.totalAmountPlus += amount;
        }
    }

    public void incrementTotalCount() {
        this.totalCount++;
    }

    public void setItemIndex(int newItemIndex) {
        this.itemIndex = newItemIndex;
    }

    public void addPartsTotal(int type, double amount) {
        if (type == 0) {
            this.totalPartsMinus += amount;
        } else {
            this.totalPartsPlus += amount;
        }
    }

    /**
     * Clears only per-record state. Run totals, section arrays, record lists, counts and fuel type
     * all remain.
     */
    public void reset() {
        section = -1;
        lastAmountPlus = 0.0;
        lastAmountMinus = 0.0;
        lastLitersPlus = 0.0;
        lastLitersMinus = 0.0;
        lastPointsPlus = 0.0;
        lastPointsMinus = 0.0;
        mileageLow = 0;
        mileageHigh = 0;
        folderIndex = -1;
        categoryIndex = -1;
        itemIndex = -1;
        dirty = false;
    }

    public void setMileageHigh(int mLength) {
        this.mileageHigh = mLength;
        dirty = true;
    }

    public void setLastPoints(int type, double amount) {
        if (type == 0) {
            this.lastPointsMinus = amount;
        } else {
            this.lastPointsPlus = amount;
        }
        dirty = true;
    }

    /**
     * Ignores 0. The first nonzero value sets the maximum, and later values only raise it.
     */
    public void updateMaxMileage(int mileage) {
        if (mileage != 0 && (maxMileage == 0 || mileage > maxMileage)) {
            maxMileage = mileage;
        }
    }

    public void setLastLiters(int type, double amount) {
        if (type == 0) {
            this.lastLitersMinus = amount;
        } else {
            this.lastLitersPlus = amount;
        }
        dirty = true;
    }

    public void setMileageLow(int mLength) {
        this.mileageLow = mLength;
        dirty = true;
    }

    public void addWorkTotal(int type, double amount) {
        if (type == 0) {
            this.totalWorkMinus += amount;
        } else {
            this.totalWorkPlus += amount;
        }
    }

    /**
     * Example: starting from 0, 12000 sets 12000, then 11500 lowers it to 11500, and 0 changes
     * nothing.
     */
    public void updateMinMileage(int mileage) {
        if (mileage != 0 && (minMileage == 0 || mileage < minMileage)) {
            minMileage = mileage;
        }
    }

    public void setCategoryIndex(int newCategoryIndex) {
        this.categoryIndex = newCategoryIndex;
    }

    /**
     * Only the first call counts, and values other than 0 or 1 are stored as 0.
     */
    public void setFuelType(int type) {
        if (fuelTypeUnset) {
            switch (type) {
                case 0:
                case 1:
                    break;
                default:
                    type = 0;
                    break;
            }
            this.fuelType = type;
            fuelTypeUnset = false;
        }
    }
}
