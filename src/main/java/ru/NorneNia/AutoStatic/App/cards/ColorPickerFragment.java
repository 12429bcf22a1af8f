package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

// Color section main fragment
public class ColorPickerFragment extends Fragment implements View.OnClickListener {
    private Context context; //Context of application
    private Resources resources; //Resources
    private Activity activity; //Activity, where fragment is running
    private AppSignatureHelper stringTable; //Strings in encoded form
    private AutoStaticData errorLogger; //Internal error logics
    private String prefix = ""; //Global exceptions prefix
    private String tag; //Local exceptions prefix

    private View rootView; //Root view object
    private TextView redValue, greenValue, blueValue; //Color value labels
    private LinearLayout colorBlock; //Color selection view block
    private int initialColor; //Initial color
    private int selectedColor; //Selected color
    private int defaultColor; //Default color value

    //Current color view layout class
    private class ColorView extends View {
        /**
         * The view shows three panels: a swatch of the selected color at top left, a vertical hue
         * strip on the right, and a horizontal shade strip running from black through a middle
         * color to white under the swatch.
         */
        private Paint swatchPaint, stripPaint, slidePaint; //Color tables paints
        private Paint markerPaint; //Drawing paint
        private boolean inMainArea, inHueArea; //Layout position
        private int selectedValue; //Selected value
        private int secondaryValue; //Second color value
        private int hueColors[]; //Default colors
        private int shadeColors[]; //Extended colors range
        private int measuredSize; //Measured size
        private int halfSize; //Half of measured size
        private int sideLength; //View side length
        private int viewWidth = 0; //Section width
        private int viewHeight = 0; //Section height
        private int padding; //Panels padding
        private float density; //Screen pixel density
        //Tables borders
        private int panel1Left, panel1Right, panel1Top, panel1Bottom;
        private int panel2Left, panel2Right, panel2Top, panel2Bottom;
        private int panel3Left, panel3Right, panel3Top, panel3Bottom;
        private int markerX = 0; //Marker X position
        private int markerY = 0; //Marker Y position
        /**
         * Chooses the middle stop of the shade strip: selectedValue when true, secondaryValue when
         * false.
         */
        private boolean useFirstShade = true; //Use first shade table
        /**
         * Region where the current gesture went down: 1 is the hue strip, 2 is the shade strip, -1
         * is neither.
         */
        private int activeRegion = -1; //Active region of color selection

        //Constructor
        ColorView(int selected, int secondary) {
            //Create view
            super(context);
            //Form local exceptions prefix
            String localPrefix = tag + ".1";
            //Exceptions step
            String step = null;
            try {
                //1 - store values
                step = "1";
                selectedValue = selected;
                secondaryValue = secondary;
                //2 - find frame side
                step = "2";
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int size = Math.min(metrics.widthPixels, metrics.heightPixels);
                // The side is 80% of the shorter screen edge, so a 1080x1920 px screen gives 864.
                sideLength = (int) Math.round(0.80 * size);
                //3 - find measured size
                step = "3";
                measuredSize = sideLength;
                // The view is half as tall as it is wide, so a side of 864 gives a height of 432.
                halfSize = measuredSize / 2;
                //4 - form hue colors table
                step = "4";
                // Stops run top to bottom in the hue strip. Seven colors make six equal intervals,
                // which interpolateColor walks with units 0 to 6.
                hueColors = new int[]{
                        Color.WHITE, Color.MAGENTA, Color.BLUE, Color.CYAN,
                        Color.GREEN, Color.YELLOW, Color.RED
                };
            } catch (Exception e) {
                //General exceptions handling
                errorLogger.reportError(localPrefix, step, e);
            }
        }

        //Interpolate color
        private int lerp(int a, int b, float t) {
            // Rounds to the nearest step, so going from 0 to 255 at t = 0.5 gives 128.
            return a + Math.round(t * (b - a));
        }

        //Interpolate color method
        private int interpolateColor(int[] colors, float unit) {
            //Create local exceptions prefix
            String localPrefix = tag + stringTable.decodeEntry(337);
            //Exceptions step
            String step = null;

            //Result components, left at zero when interpolation fails
            int alpha = 0, red = 0, green = 0, blue = 0;
            // Components not reached before an exception stay zero, so a failure before the alpha
            // step returns transparent black.
            try {
                //1 - check bounds
                step = "1";
                // Units outside the table clamp to its ends, so a touch past either end of a strip
                // gives that end's color.
                if (unit <= 0) {
                    //2 - return zero color
                    step = "2";
                    return colors[0];
                }
                if (unit >= colors.length - 1) {
                    //3 - return last color
                    step = "3";
                    return colors[colors.length - 1];
                }
                //Find color shift
                int n = (int) unit;
                // The integer part picks the pair of neighbours and the fraction sets the position
                // between them. For example, 2.25 mixes BLUE and CYAN a quarter of the way, which
                // gives green 64.
                unit = unit - n;
                //5 - find color components
                step = "5";
                int componentA = colors[n];
                int componentB = colors[n + 1];
                //6 - opaque result
                step = "6";
                alpha = 255;
                //7 - red
                step = "7";
                red = lerp(Color.red(componentA), Color.red(componentB), unit);
                //8 - green
                step = "8";
                green = lerp(Color.green(componentA), Color.green(componentB), unit);
                //9 - blue
                step = "9";
                blue = lerp(Color.blue(componentA), Color.blue(componentB), unit);
            } catch (Exception e) {
                //General exceptions handling
                errorLogger.reportError(localPrefix, step, e);
            }
            //Return result
            return Color.argb(alpha, red, green, blue);
        }

        //Update selected value method
        private void updateSelection(float x, float y) {
            //Create local exceptions prefix
            String localPrefix = tag + stringTable.decodeEntry(308);
            //Exceptions step
            String step = null;
            try {
                //1 - start updating
                step = "1";
                //2 - first area
                step = "2";
                // The hue and shade strips never overlap horizontally, because panel3Right sits
                // one padding left of panel2Left. At most one of the two branches runs.
                if (inMainArea) {
                    //2.1 - find region value
                    step = "2.1";
                    float panelHeight = panel2Bottom - panel2Top;
                    //2.2 - find hue unit
                    step = "2.2";
                    // x and y arrive as offsets from the panel's top-left corner. With a strip 300
                    // px high, y = 150 gives unit 3.0, which is CYAN.
                    float hueUnit = (hueColors.length - 1) * y / panelHeight;
                    //2.3 - find color value
                    step = "2.3";
                    selectedValue = interpolateColor(hueColors, hueUnit);
                    // The picked hue is also kept as the secondary value, which stays the middle
                    // of the shade strip while shades are picked afterwards.
                    secondaryValue = selectedValue;
                    //2.4 - store value
                    step = "2.4";
                    swatchPaint.setColor(selectedValue);
                    //2.5 - update slide selection
                    step = "2.5";
                    // This is true only after a hue pick, because onTouchEvent clears it before
                    // every event. A shade pick therefore builds its strip from secondaryValue,
                    // and the picked shade never becomes the middle of its own strip.
                    useFirstShade = true;
                    // Moves the shade marker to the middle of the shade strip, where the picked
                    // hue lies, and makes it nonzero, so drawPanels draws it.
                    markerX = (panel3Left + panel3Right) / 2;
                    markerY = (int) y;
                    step = "2.6";
                    // The marker is clamped in offset terms and then shifted by padding back to
                    // view coordinates, so it never goes below panel2Bottom.
                    if (markerY > (panel2Bottom - padding)) {
                        markerY = panel2Bottom - padding;
                    }
                    markerY += padding;
                }
                //3 - second area
                step = "3";
                if (inHueArea) {
                    //3.1 - find region value
                    step = "3.1";
                    float panelWidth = panel3Right - panel3Left;
                    //3.2 - find shade unit
                    step = "3.2";
                    float shadeUnit = (shadeColors.length - 1) * x / panelWidth;
                    //3.3 - find color value
                    step = "3.3";
                    selectedValue = interpolateColor(shadeColors, shadeUnit);
                    //3.4 - store value
                    step = "3.4";
                    swatchPaint.setColor(selectedValue);
                    //3.5 - update slide selection
                    step = "3.5";
                    useFirstShade = false;
                    markerX = (int) x;
                    step = "3.6";
                    // Same clamp on X: after padding is added back, the marker never passes
                    // panel3Right.
                    if (markerX > (panel3Right - padding)) {
                        markerX = panel3Right - padding;
                    }
                    markerX += padding;
                }
                //4 - update view
                step = "4";
                // The redraw rebuilds both gradients, so the shade strip follows the new hue.
                invalidate();
            } catch (Exception e) {
                //General exceptions handling
                errorLogger.reportError(localPrefix, step, e);
            }
        }

        //Draw panels method
        private void drawPanels(Canvas canvas) {
            //Create local exceptions prefix
            String localPrefix = tag + stringTable.decodeEntry(246);
            //Exceptions step
            String step = null;
            try {
                //1 - find screen density
                step = "1";
                density = resources.getDisplayMetrics().density;
                padding = Math.round(10 * density);
                //2 - find first panel borders
                step = "2";
                panel1Left = padding;
                panel1Top = padding;
                // The swatch takes the top-left 70% by 60%. With a 864x432 view and padding 30,
                // its right edge is 574 and its bottom is 229.
                panel1Right = (viewWidth * 70) / 100 - padding;
                panel1Bottom = (viewHeight * 60) / 100 - padding;
                //3 - first panel color
                step = "3";
                swatchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                step = "3.1";
                swatchPaint.setColor(selectedValue);
                //4 - second panel borders
                step = "4";
                // The hue strip runs from one padding right of the swatch to three paddings from
                // the right edge: 604 to 774 across, and 30 to 372 down.
                panel2Left = panel1Right + padding;
                panel2Top = padding;
                panel2Right = viewWidth - 3 * padding;
                panel2Bottom = viewHeight - 2 * padding;
                //5 - second panel color
                step = "5";
                stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                //5.1 - find gradient
                step = "5.1";
                // Null positions spread the stops evenly from panel2Top to panel2Bottom. Because
                // panel2Top equals padding, this matches the y offset and the six-interval lookup
                // in updateSelection.
                Shader varGradient = new LinearGradient(0, panel2Top, 0, panel2Bottom, hueColors, null, Shader.TileMode.CLAMP);
                //5.2 - set gadient
                step = "5.2";
                stripPaint.setShader(varGradient);
                //5.3 - set plain fill
                step = "5.3";
                stripPaint.setStyle(Paint.Style.FILL);
                //6 - third panel borders
                step = "6";
                // The shade strip sits under the swatch with the same left and right edges, from
                // 259 to 372 down in the example.
                panel3Left = padding;
                panel3Top = panel1Bottom + padding;
                panel3Right = panel2Left - padding;
                panel3Bottom = viewHeight - 2 * padding;
                //7 - form shade colors table
                step = "7";
                // The middle stop is the swatch color after a hue pick and the kept hue after a
                // shade pick.
                if (useFirstShade) {
                    step = "7.1";
                    shadeColors = new int[]{
                            Color.BLACK, selectedValue, Color.WHITE
                    };
                } else {
                    step = "7.2";
                    shadeColors = new int[]{
                            Color.BLACK, secondaryValue, Color.WHITE
                    };
                }
                //8 - third panel color
                step = "8";
                slidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                //8.1 - find gradient
                step = "8.1";
                // The gradient spans the shade strip horizontally; its ends map to shade units 0
                // and 2 in updateSelection.
                varGradient = new LinearGradient(panel3Left, 0, panel3Right, 0, shadeColors, null, Shader.TileMode.CLAMP);
                //8.2 - set gadient
                step = "8.2";
                slidePaint.setShader(varGradient);
                //8.3 - set plain fill
                step = "8.3";
                slidePaint.setStyle(Paint.Style.FILL);
                //9 - draw first panel
                step = "9";
                canvas.drawRect(new RectF(panel1Left, panel1Top, panel1Right, panel1Bottom), swatchPaint);
                //10 - draw second panel
                step = "10";
                canvas.drawRect(new RectF(panel2Left, panel2Top, panel2Right, panel2Bottom), stripPaint);
                //11 - draw third panel
                step = "11";
                canvas.drawRect(new RectF(panel3Left, panel3Top, panel3Right, panel3Bottom), slidePaint);
                //12 - draw markers
                step = "12";
                // A marker coordinate of 0 means nothing has been picked yet, so no marker is
                // drawn for the starting color.
                if (markerY != 0) {
                    //12 - create paint
                    markerPaint = new Paint();
                    //12.1 - white marker fill color
                    step = "12.1";
                    markerPaint.setColor(Color.WHITE);
                    //12.2 - marker path
                    step = "12.2";
                    Path markerPath = new Path();
                    step = "12.3";
                    markerPath.setFillType(Path.FillType.EVEN_ODD);
                    //12.4 - form marker shape
                    step = "12.4";
                    // A horizontal bar 2*density tall across the hue strip, sticking out 5*density
                    // on each side.
                    markerPath.moveTo(panel2Right + 5 * density, markerY);
                    markerPath.lineTo(panel2Right + 5 * density, markerY + 2 * density);
                    markerPath.lineTo(panel2Left - 5 * density, markerY + 2 * density);
                    markerPath.lineTo(panel2Left - 5 * density, markerY);
                    markerPath.lineTo(panel2Right + 5 * density, markerY);
                    step = "12.6";
                    markerPath.close();
                    //12.7 - draw
                    step = "12.7";
                    canvas.drawPath(markerPath, markerPaint);
                }
                step = "13";
                if (markerX != 0) {
                    //13 - create paint
                    markerPaint = new Paint();
                    //13.1 - white marker fill color
                    step = "13.1";
                    markerPaint.setColor(Color.WHITE);
                    //13.2 - marker path
                    step = "13.2";
                    Path markerPath = new Path();
                    step = "13.3";
                    markerPath.setFillType(Path.FillType.EVEN_ODD);
                    //13.4 - form marker shape
                    step = "13.4";
                    // A vertical bar 2*density wide across the shade strip, sticking out 5*density
                    // above and below.
                    markerPath.moveTo(markerX, panel3Bottom + 5 * density);
                    markerPath.lineTo(markerX + 2 * density, panel3Bottom + 5 * density);
                    markerPath.lineTo(markerX + 2 * density, panel3Top - 5 * density);
                    markerPath.lineTo(markerX, panel3Top - 5 * density);
                    markerPath.lineTo(markerX, panel3Bottom + 5 * density);
                    step = "13.6";
                    markerPath.close();
                    //13.7 - draw
                    step = "13.7";
                    canvas.drawPath(markerPath, markerPaint);
                }
            } catch (Exception e) {
                //General exceptions handling
                errorLogger.reportError(localPrefix, step, e);
            }
        }

        //Draw view
        @Override
        protected void onDraw(Canvas canvas) {
            //Draw panels
            drawPanels(canvas);
        }

        //Set view measurements
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            //Measure width
            int width = MeasureSpec.getSize(widthMeasureSpec);

            //Check view width
            if (viewWidth == 0) {
                // Width is kept from the first measure pass only, so later passes don't move the
                // panel edges. The view always asks for measuredSize by halfSize, whatever the
                // spec says.
                viewWidth = Math.min(width, measuredSize);
            }
            //Get view height
            viewHeight = halfSize;

            //Store dimensions values
            setMeasuredDimension(measuredSize, halfSize);
        }

        //Touch actions handler
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            //Create local exceptions prefix
            String localPrefix = tag + stringTable.decodeEntry(336);
            //Exceptions step
            String step = null;
            try {
                //1 - get action state
                step = "1";
                float touchX = event.getX();
                float touchY = event.getY();
                //1.1 - check cursor bounds
                step = "1.1";
                if (touchX >= panel2Left) {
                    if (touchY < panel2Top) {
                        touchY = panel2Top;
                    }
                    if (touchY > panel2Bottom) {
                        touchY = panel2Bottom;
                    }
                }
                if (touchX <= panel3Right) {
                    if (touchX < panel3Left) {
                        touchX = panel3Left;
                    }
                    if (touchX > panel3Right) {
                        touchX = panel3Right;
                    }
                }
                //2 - set region
                step = "2";
                // The flags are set from the adjusted coordinates and are read by updateSelection.
                inMainArea = (touchX >= panel2Left) && (touchX <= panel2Right) &&
                        (touchY >= panel2Top) && (touchY <= panel2Bottom);
                inHueArea = (touchX >= panel3Left) && (touchX <= panel3Right) &&
                        (touchY >= panel3Top) && (touchY <= panel3Bottom);
                //2.1 - get region
                step = "2.1";
                int region = -1;
                if (inMainArea) {
                    region = 1;
                }
                if (inHueArea) {
                    region = 2;
                }
                //2.2 - get result value
                step = "2.2";
                // These are offsets from panel2Top and panel3Left, which both equal padding.
                float y = touchY - padding;
                float x = touchX - padding;
                useFirstShade = false;
                //3 - start processing interval
                step = "3";
                switch (event.getAction()) {
                    // A press only records its region. Colors change on move and release, and only
                    // while the finger stays in the region where it went down.
                    case MotionEvent.ACTION_DOWN:
                        activeRegion = region;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //3.1 - update result
                        step = "3.1";
                        // A gesture that starts outside both strips matches region -1 too;
                        // updateSelection then changes nothing but redraws.
                        if (activeRegion == region) {
                            updateSelection(x, y);
                            selectedColor = selectedValue;
                            updateValueLabels();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        //3.2 - update result
                        step = "3.2";
                        if (activeRegion == region) {
                            updateSelection(x, y);
                            //3.3 - update value
                            step = "3.3";
                            selectedColor = selectedValue;
                            updateValueLabels();

                            // Only a release inside the start region resets this. Otherwise
                            // activeRegion holds until the next press overwrites it.
                            activeRegion = -1;
                        }
                        break;
                    default:
                        //Do nothing
                }
            } catch (Exception e) {
                //General exceptions handling
                errorLogger.reportError(localPrefix, step, e);
            }
            // Returning true, even for the press and after errors, keeps the move and release
            // events of the gesture coming to this view.
            return true;
        }
    }

    //Update red, green and blue color values
    private void updateValueLabels() {
        //Update red value
        String colorValue =  resources.getString(R.string.add_color_red_title) + " " +
                Color.red(selectedColor);
        // Each label reads the title, a space, and the 0-255 component of selectedColor. The views
        // must be looked up before this runs.
        redValue.setText(colorValue);
        //Update green value
        colorValue =  resources.getString(R.string.add_color_green_title) + " " +
                Color.green(selectedColor);
        greenValue.setText(colorValue);
        //Update blue value
        colorValue =  resources.getString(R.string.add_color_blue_title) + " " +
                Color.blue(selectedColor);
        blueValue.setText(colorValue);
    }

    //Initialize instances method
    private void initViews() {
        //Get tag
        String localTag = prefix + stringTable.decodeEntry(269);
        //Exceptions step
        String step = null;
        try {
            //1 - create variables
            step = "1";
            String extra = stringTable.decodeEntry(80);
            //1.1 - find color default value
            step = "1.1";
            defaultColor = resources.getColor(R.color.color_default);
            //2 - get received parameters
            step = "2";
            Intent intent = activity.getIntent();
            Bundle bundle = intent.getExtras();
            // Without extras, both colors stay 0.
            if (bundle != null) {
                // The color arrives as the decimal string of its ARGB int, and a missing or empty
                // value is replaced by the default color's string. Non-numeric text throws, and
                // the catch then skips the rest of the setup, so no picker or button listeners are
                // added.
                String currentColor = AppUtils.defaultIfEmpty(bundle.getString(extra), String.valueOf(defaultColor));
                selectedColor = Integer.parseInt(currentColor);
                initialColor = selectedColor;
            }
            //3 - find views on page
            step = "3";
            redValue = rootView.findViewById(R.id.color_value_red);
            greenValue = rootView.findViewById(R.id.color_value_green);
            blueValue = rootView.findViewById(R.id.color_value_blue);
            colorBlock = rootView.findViewById(R.id.block_color);
            Button buttonDefault = rootView.findViewById(R.id.color_button_default);
            Button buttonSelect = rootView.findViewById(R.id.color_button_select);
            //5 - create color view
            step = "5";
            // Both arguments are equal here. The picker keeps its own copies and only writes
            // selectedColor back.
            ColorView colorPicker = new ColorView(selectedColor, initialColor);
            colorBlock.addView(colorPicker);
            //6 - display existing value
            step = "6";
            updateValueLabels();
            //11 - set buttons click listeners
            step = "11";
            buttonDefault.setOnClickListener(this);
            buttonSelect.setOnClickListener(this);
        }catch (Exception e){
            //General error handling
            errorLogger.reportError(localTag, step, e);
        }
    }

    //Buttons OnClick event
    @Override
    public void onClick(View view) {
        //Create local exceptions prefix
        String localPrefix = prefix + stringTable.decodeEntry(15);
        //Exceptions step
        String step = null;
        try {
            //1 - get the button IDs
            step = "1";
            switch (view.getId()) {
                case R.id.color_button_default:
                    //2 - default
                    //2.2 - set default
                    step = "2.2";
                    selectedColor = defaultColor;
                    initialColor = selectedColor;
                    updateValueLabels();
                    //2.3 - rewrite color view
                    step = "2.3";
                    // The picker holds its own color and marker state, so it is replaced rather
                    // than updated. Removing it first keeps a single picker in the block.
                    colorBlock.removeAllViews();
                    //2.4 - create new view
                    step = "2.4";
                    ColorView colorPicker = new ColorView(selectedColor, initialColor);
                    colorBlock.addView(colorPicker);
                    break;
                case R.id.color_button_select:
                    //3 - save
                    //3.1 - find value
                    step = "3.1";
                    String result;
                    // The default color is returned as an empty string and any other color as its
                    // decimal ARGB int; initViews reads both forms back.
                    if (selectedColor == defaultColor) {
                        result = "";
                    } else {
                        step = "3.2";
                        result = String.valueOf(selectedColor);
                    }
                    //3.2 - find extra
                    step = "3.3";
                    String extra = stringTable.decodeEntry(283);
                    //3.3 - create intent
                    step = "3.4";
                    Intent data = new Intent();
                    data.putExtra(extra, result);
                    //3.4 - set status
                    step = "3.5";
                    // The result must be set before finish for the caller to receive it.
                    activity.setResult(Activity.RESULT_OK, data);
                    //3.6 - close activity
                    activity.finish();
                    break;
                default:
                    //4 - not a button pressed
            }
        } catch (Exception e) {
            //General exceptions handling
            errorLogger.reportError(localPrefix, step, e);
        }
    }

    //Fragment on create
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Empty method
    }

    //Fragment on create view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle savedInstanceState) {
        //1 - create view
        rootView = inflater.inflate(R.layout.fragment_color, null);
        //1.1 - get context and activity
        context = rootView.getContext();
        // This cast runs outside the try, so a non-Activity context throws out of onCreateView.
        activity = (Activity) context;
        //Exceptions step
        String step = null;
        try {
            //2 - string table init
            step = "1";
            stringTable = new AppSignatureHelper(context);
            //2.1 - error logging
            errorLogger = new AutoStaticData(context);
            //2.2 - get resources
            resources = getResources();
            //2.3 - get prefix and tag
            step = "2";
            // prefix and tag must be set before initViews, because the methods build their log
            // tags from them.
            prefix = stringTable.decodeEntry(334);
            tag = stringTable.decodeEntry(335);
            //3 - init views
            step = "3";
            initViews();
        } catch (Exception e) {
            //General exceptions handling
            errorLogger.reportError("224", step, e);
        }
        //9 - return view to parent activity
        return rootView;
    }
}
