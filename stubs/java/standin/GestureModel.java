/*
 * Stand-in for the gesture detection model and its engine, which can't be had here. Its rule: the
 * picture is cut into 10 x 10 pixel cells, and a cell whose mean colour is vivid (saturation at
 * least 0.7, brightness at least 0.45: sky and grass are not) takes the label of its hue: red "hi", yellow "good",
 * green "victory", blue "ok", magenta "phonehandw"; a cell of skin colour takes "head". For each
 * label with at least four cells, the box round its cells is a recognition, sure in the measure
 * that the cells fill it.
 */
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.dalrorio.detection.Classifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GestureModel implements Classifier {
    public static final int INPUT_SIZE = 300;
    private static final int CELL = 10;

    public GestureModel(Context context) {
    }

    static String labelOf(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        double cr = 128 + 0.5 * r - 0.419 * g - 0.081 * b;
        double cb = 128 - 0.169 * r - 0.331 * g + 0.5 * b;
        if (cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127 && hsv[1] < 0.45) {
            return "head";
        }
        if (hsv[1] < 0.7 || hsv[2] < 0.45) {
            return null;
        }
        float h = hsv[0];
        if (h < 20 || h >= 340) {
            return "hi";
        } else if (h >= 45 && h < 70) {
            return "good";
        } else if (h >= 90 && h < 150) {
            return "victory";
        } else if (h >= 200 && h < 260) {
            return "ok";
        } else if (h >= 280 && h < 320) {
            return "phonehandw";
        }
        return null;
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        Map<String, int[]> boxes = new LinkedHashMap<>();   // label: left, top, right, bottom, cells
        int[] pixels = new int[CELL * CELL];
        for (int top = 0; top + CELL <= bitmap.getHeight(); top += CELL) {
            for (int left = 0; left + CELL <= bitmap.getWidth(); left += CELL) {
                bitmap.getPixels(pixels, 0, CELL, left, top, CELL, CELL);
                long r = 0, g = 0, b = 0;
                for (int p : pixels) {
                    r += Color.red(p);
                    g += Color.green(p);
                    b += Color.blue(p);
                }
                int n = pixels.length;
                String label = labelOf(Color.rgb((int) (r / n), (int) (g / n), (int) (b / n)));
                if (label == null) {
                    continue;
                }
                int[] box = boxes.get(label);
                if (box == null) {
                    boxes.put(label, new int[]{left, top, left + CELL, top + CELL, 1});
                } else {
                    box[0] = Math.min(box[0], left);
                    box[1] = Math.min(box[1], top);
                    box[2] = Math.max(box[2], left + CELL);
                    box[3] = Math.max(box[3], top + CELL);
                    box[4]++;
                }
            }
        }
        List<Recognition> found = new ArrayList<>();
        for (Map.Entry<String, int[]> entry : boxes.entrySet()) {
            int[] box = entry.getValue();
            if (box[4] >= 4) {
                float area = (box[2] - box[0]) * (box[3] - box[1]) / (float) (CELL * CELL);
                found.add(new Recognition(entry.getKey(), box[4] / area,
                        new RectF(box[0], box[1], box[2], box[3])));
            }
        }
        return found;
    }

    @Override
    public void close(Context context) {
    }
}
