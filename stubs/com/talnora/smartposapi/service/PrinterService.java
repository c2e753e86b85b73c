// Stand-in for the SmartPOS API app's printer service (action "printer"): a thermal printer whose
// paper width (dots), default font size and paper state come from the settings. It keeps each
// printed document and refuses a document with a line longer than the line's maximum or an
// element it cannot print.
package com.talnora.smartposapi.service;

import static com.talnora.smartposapi.service.SmartPosApiApp.setting;

import com.talnora.smartposapi.core.aidl.printer.IPrinterService;
import com.talnora.smartposapi.core.dto.ExtendedPrinterStatus;
import com.talnora.smartposapi.core.dto.ExtendedStatus;
import com.talnora.smartposapi.core.dto.PrintBarcodeObject;
import com.talnora.smartposapi.core.dto.PrintEmptyLines;
import com.talnora.smartposapi.core.dto.PrintImageObject;
import com.talnora.smartposapi.core.dto.PrintLeftRightObject;
import com.talnora.smartposapi.core.dto.PrintLineObject;
import com.talnora.smartposapi.core.dto.PrintListOfLines;
import com.talnora.smartposapi.core.dto.PrintObject;
import com.talnora.smartposapi.core.dto.PrintResult;

import java.util.ArrayList;
import java.util.List;

class PrinterService extends IPrinterService.Stub {
    private final int widthDots = Integer.parseInt(setting("printer.widthDots", "384"));
    private final int defaultFontSize = Integer.parseInt(setting("printer.fontSize", "24"));
    private final boolean paper = Boolean.parseBoolean(setting("printer.paper", "true"));
    private final List<List<PrintObject>> printed = new ArrayList<>();

    @Override
    public PrintResult printDocument(List<PrintObject> document) {
        if (!paper) return new PrintResult(PrintResult.Status.OUT_OF_PAPER, "out of paper");
        if (document.isEmpty()) return new PrintResult(PrintResult.Status.INVALID_DOCUMENT, "empty document");
        for (int i = 0; i < document.size(); i++) {
            PrintResult refused = refusal(i, document.get(i));
            if (refused != null) return refused;
        }
        printed.add(new ArrayList<>(document));
        return new PrintResult(PrintResult.Status.SUCCESS,
                "document " + printed.size() + " printed: " + document.size() + " elements");
    }

    private PrintResult refusal(int index, PrintObject element) {
        if (element instanceof PrintLineObject) return tooLong(index, (PrintLineObject) element);
        if (element instanceof PrintListOfLines) {
            for (PrintLineObject line : ((PrintListOfLines) element).getListOfLines()) {
                PrintResult refused = tooLong(index, line);
                if (refused != null) return refused;
            }
            return null;
        }
        if (element instanceof PrintLeftRightObject) {
            PrintLeftRightObject lr = (PrintLeftRightObject) element;
            int max = Math.min(getMaxCharactersPerLine(lr.getPrintLineObjectLeft()), getMaxCharactersPerLine(lr.getPrintLineObjectRight()));
            int length = lr.getPrintLineObjectLeft().getData().length() + 1 + lr.getPrintLineObjectRight().getData().length();
            return length > max ? lineTooLong(index, length, max) : null;
        }
        if (element instanceof PrintImageObject) {
            PrintImageObject image = (PrintImageObject) element;
            if (image.getImageSource().getImagePath() == null && image.getImageSource().getImageContentProviderUrl() == null
                    && image.getImageSource().getImageByteArray() == null) {
                return invalid(index, "image without source");
            }
            if (image.getImageProperties() != null
                    && image.getImageProperties().getStartDrawPositionX() + image.getImageProperties().getImageWidth() > widthDots) {
                return invalid(index, "image wider than the paper");
            }
            return null;
        }
        if (element instanceof PrintEmptyLines) {
            PrintEmptyLines empty = (PrintEmptyLines) element;
            return empty.getAmountOfEmptyLines() < 0 || empty.getLineHeight() <= 0 ? invalid(index, "bad empty lines") : null;
        }
        PrintBarcodeObject barcode = (PrintBarcodeObject) element;
        if (barcode.getContents().isEmpty()) return invalid(index, "barcode without contents");
        if (barcode.getPrintBarcodeProperties() != null && barcode.getPrintBarcodeProperties().getStartDrawPositionX()
                + barcode.getPrintBarcodeProperties().getBarcodeWidth() > widthDots) {
            return invalid(index, "barcode wider than the paper");
        }
        return null;
    }

    private PrintResult tooLong(int index, PrintLineObject line) {
        int max = getMaxCharactersPerLine(line);
        return line.getData().length() > max ? lineTooLong(index, line.getData().length(), max) : null;
    }

    private static PrintResult lineTooLong(int index, int length, int max) {
        return new PrintResult(PrintResult.Status.LINE_TOO_LONG,
                "element " + index + ": " + length + " characters, at most " + max);
    }

    private static PrintResult invalid(int index, String why) {
        return new PrintResult(PrintResult.Status.INVALID_DOCUMENT, "element " + index + ": " + why);
    }

    @Override
    public ExtendedPrinterStatus getExtendedStatusOfPrinter() {
        ExtendedStatus status = paper ? ExtendedStatus.OK : ExtendedStatus.OUT_OF_PAPER;
        return new ExtendedPrinterStatus(status, status.ordinal());
    }

    /** A glyph is half as wide as the font is high. */
    @Override
    public int getMaxCharactersPerLine(PrintLineObject printLineObject) {
        Integer size = printLineObject.getPrintLineProperties() == null ? null : printLineObject.getPrintLineProperties().getFontSize();
        int fontSize = size == null ? defaultFontSize : size;
        if (fontSize < 2) throw new IllegalArgumentException("font size " + fontSize + " is too small");
        return widthDots / (fontSize / 2);
    }
}
