/*
 * Draws the small vertical timeline graphic for one issue row into a new 20 by 80 dp bitmap: a
 * start dot, a bar from y 25 to 57 dp that shows progress, and an end dot. The colour comes from
 * the issue's status, or a fixed timeline colour when the status id finds no status. Nothing is
 * drawn without a start date, and the bar and end dot also need an end date.
 */
package ru.gs.geotasks.issues;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Calendar;
import java.util.Date;

import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.utils.DimenConverter;

public class AdapterLineDrawer {

    /**
     * isExpired only feeds the status colour lookup; how much of the bar is filled depends on the
     * current time compared with the assigned dates.
     */
    public static Bitmap getBitmapForIssueItem(JIssue jIssue, boolean isExpired, Context context) {

        Long statusId = jIssue.statusId;
        JStatus jStatus = JStatus.getStatusById(statusId);
        int color = 0;
        if (jStatus == null) {
            color = context.getResources().getColor(R.color.time_line_color);
        } else {
            color = JStatus.getStatusColorForDrawer(context, jStatus.getId(), isExpired);
        }

        // Every coordinate below is in dp converted by DimenConverter, so the picture scales with
        // screen density; areas left undrawn stay transparent.
        Bitmap bitMap = Bitmap.createBitmap((int) DimenConverter.dpToPx(context, 20), (int) DimenConverter.dpToPx(context, 80), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitMap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // Each dot is a white disc of radius 11 dp under a coloured disc of radius 7 dp, which
        // leaves a white ring.
        Paint circleBackground = new Paint();
        circleBackground.setAntiAlias(true);
        circleBackground.setStyle(Paint.Style.FILL);
        circleBackground.setColor(context.getResources().getColor(android.R.color.white));

        if (jIssue.assignedDateFrom != null) {
            // начало графика
            canvas.drawCircle(DimenConverter.dpToPx(context, 11), DimenConverter.dpToPx(context, 14), DimenConverter.dpToPx(context, 11), circleBackground);
            canvas.drawCircle(DimenConverter.dpToPx(context, 11), DimenConverter.dpToPx(context, 14), DimenConverter.dpToPx(context, 7), paint);

            // конец графика
            if (jIssue.assignedDateTo != null) {

                Calendar currDate = Calendar.getInstance();
                Calendar startDate = Calendar.getInstance();
                startDate.setTime(new Date(jIssue.assignedDateFrom));

                Calendar endDate = Calendar.getInstance();
                endDate.setTime(new Date(jIssue.assignedDateTo));

                if (jStatus != null && jStatus.isClosed) {
                    // если задание закрыто, значит закрашиваем весь эскиз цветом по статусу
                    canvas.drawRect(DimenConverter.dpToPx(context, 9), DimenConverter.dpToPx(context, 25), DimenConverter.dpToPx(context, 13), DimenConverter.dpToPx(context, 57), paint);
                } else {

                    // For open issues: before the start, the thin 2 dp bar in the border colour;
                    // between start and end, a split bar; at or after the end, the full 4 dp bar.
                    if (currDate.getTimeInMillis() < startDate.getTimeInMillis()) {
                        // если текущее время вне диапазона (начало позже текущего),
                        // значит закрашиваем весь эскиз цветом фоном элемента
                        paint.setColor(context.getResources().getColor(R.color.item_border_color));
                        canvas.drawRect(DimenConverter.dpToPx(context, 10), DimenConverter.dpToPx(context, 25), DimenConverter.dpToPx(context, 12), DimenConverter.dpToPx(context, 57), paint);
                    } else if (currDate.getTimeInMillis() < endDate.getTimeInMillis()) {
                        // если текущее время внутри диапазона
                        float percents = (currDate.getTimeInMillis() - startDate.getTimeInMillis()) / (float) (endDate.getTimeInMillis() - startDate.getTimeInMillis());
                        // закрашиваем эскиз цветом по статусу до "процентного положения текущей даты" относительно начала графика
                        canvas.drawRect(DimenConverter.dpToPx(context, 9), DimenConverter.dpToPx(context, 25), DimenConverter.dpToPx(context, 13), DimenConverter.dpToPx(context, 25 + 32 * percents), paint);
                        // и оставшуюся часть фоном
                        paint.setColor(context.getResources().getColor(R.color.item_border_color));
                        // For example, start 10:00, end 14:00 and now 11:00 give percents 0.25, so
                        // the status colour fills 25 to 33 dp and the thin border-coloured rest
                        // runs 33 to 57 dp. The divisor is always positive here because the branch
                        // needs start <= now < end; equal dates reach the last branch.
                        canvas.drawRect(DimenConverter.dpToPx(context, 10), DimenConverter.dpToPx(context, 25 + 32 * percents), DimenConverter.dpToPx(context, 12), DimenConverter.dpToPx(context, 57), paint);
                    } else {
                        // если задание просрочено, значит закрашиваем весь эскиз цветом по статусу
                        paint.setColor(color);
                        canvas.drawRect(DimenConverter.dpToPx(context, 9), DimenConverter.dpToPx(context, 25), DimenConverter.dpToPx(context, 13), DimenConverter.dpToPx(context, 57), paint);
                    }

                }

                // The end dot's inner disc takes paint's current colour: the status colour for
                // closed or overdue issues, but the border colour after the not-started or
                // in-progress branches.
                canvas.drawCircle(DimenConverter.dpToPx(context, 11), DimenConverter.dpToPx(context, 68), DimenConverter.dpToPx(context, 11), circleBackground);
                canvas.drawCircle(DimenConverter.dpToPx(context, 11), DimenConverter.dpToPx(context, 68), DimenConverter.dpToPx(context, 7), paint);
            }
        }
        return bitMap;
    }
}
