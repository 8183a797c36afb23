/*
 * Turns job lines and service schedule items into BigDecimal line items and totals them in two
 * forms. In the US form, each line has one taxable flag, and a single labor tax rate is applied to
 * the taxable subtotal. In the global form, each line carries its own tax rate as a fraction, and
 * an int tax calculation type chooses how tax is derived. Doubles from job lines pass through
 * convert, which fixes seven decimals, and every line amount is rounded to cents before it is
 * summed. A separate method rewrites a schedule item's price for a calculation type, and in some
 * cases clears its tax.
 */
package com.bradetia.ServiceBridge.helper;

import android.support.annotation.NonNull;

import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class LineItemHelper {

    /**
     * Line item in the global form. taxRate holds a fraction rather than a percentage, and every
     * amount starts at zero, so an unset field still multiplies without a null.
     */
    public static class GlobalLineItem {
        public BigDecimal quantity = BigDecimal.ZERO;
        public BigDecimal price = BigDecimal.ZERO;
        public BigDecimal taxRate = BigDecimal.ZERO;
        public boolean isTaxIncludedInPrice;

        /**
         * Instances come only from the two factory methods below.
         */
        private GlobalLineItem() {
        }

        @NonNull
        public static List<GlobalLineItem> fromJobLines(@NonNull List<JobLine> lineItems) {
            List<GlobalLineItem> globalLineItems = new ArrayList<>();
            for (JobLine lineItem : lineItems) {
                GlobalLineItem globalLineItem = new GlobalLineItem();
                globalLineItem.price = convert(lineItem.getPrice().doubleValue());
                globalLineItem.quantity = convert(lineItem.getQuantity().doubleValue());
                // The percentage becomes a fraction at scale 5 with half-up rounding; for example,
                // 7.5 gives 0.07500 and 8.123456 gives 0.08123.
                globalLineItem.taxRate =
                        BigDecimal.valueOf(lineItem.getTaxRate()).divide(new BigDecimal(100), 5, RoundingMode.HALF_UP);
                globalLineItem.isTaxIncludedInPrice = lineItem.isTaxIncludedInPrice();

                globalLineItems.add(globalLineItem);
            }

            return globalLineItems;
        }

        @NonNull
        public static List<GlobalLineItem> fromServiceScheduleItems(@NonNull List<ServiceScheduleItem> scheduleItems) {
            List<GlobalLineItem> globalLineItems = new ArrayList<>();
            for (ServiceScheduleItem scheduleItem : scheduleItems) {
                GlobalLineItem globalLineItem = new GlobalLineItem();
                // Schedule item values are taken as they are, without the seven-decimal rescale
                // that job lines get through convert.
                globalLineItem.price = scheduleItem.getPrice();
                globalLineItem.quantity = scheduleItem.getQuantity();
                globalLineItem.taxRate =
                        scheduleItem.getTaxRate().divide(new BigDecimal(100), 5, RoundingMode.HALF_UP);
                globalLineItem.isTaxIncludedInPrice = scheduleItem.isTaxIncludedInPrice();

                globalLineItems.add(globalLineItem);
            }

            return globalLineItems;
        }
    }

    /**
     * Line item in the US form. Unlike GlobalLineItem, its fields start null and its constructor
     * is public, so forUS needs quantity and price to be set, as both factories do.
     */
    public static class UsLineItem {
        public BigDecimal quantity;
        public BigDecimal price;
        public boolean isTaxable;

        @NonNull
        public static List<LineItemHelper.UsLineItem> fromJobLines(@NonNull List<JobLine> lineItems) {
            List<LineItemHelper.UsLineItem> usLineItems = new ArrayList<>();
            for (JobLine lineItem : lineItems) {
                UsLineItem usLineItem = new UsLineItem();
                // A line counts as taxable only when its first taxable flag is nonzero and its
                // first tax rate is positive. A flagged line with rate 0 is not taxable.
                usLineItem.isTaxable = lineItem.getIsTaxable1() != 0 && lineItem.getTaxRate1() > 0;
                usLineItem.price = convert(lineItem.getPrice().doubleValue());
                usLineItem.quantity = convert(lineItem.getQuantity().doubleValue());

                usLineItems.add(usLineItem);
            }

            return usLineItems;
        }

        @NonNull
        public static List<LineItemHelper.UsLineItem> fromServiceScheduleItems(@NonNull List<ServiceScheduleItem> scheduleItems) {
            List<LineItemHelper.UsLineItem> usLineItems = new ArrayList<>();
            for (ServiceScheduleItem scheduleItem : scheduleItems) {
                UsLineItem usLineItem = new UsLineItem();
                usLineItem.isTaxable = scheduleItem.isTaxable();
                // Rescaled to seven decimals with half-up rounding, matching what job lines get
                // through convert.
                usLineItem.price = scheduleItem.getPrice().setScale(7, RoundingMode.HALF_UP);
                usLineItem.quantity = scheduleItem.getQuantity().setScale(7, RoundingMode.HALF_UP);

                usLineItems.add(usLineItem);
            }

            return usLineItems;
        }
    }

    public static class LineItemTotals {
        public BigDecimal subTotal = BigDecimal.ZERO;
        public BigDecimal taxes = BigDecimal.ZERO;
        public BigDecimal total = BigDecimal.ZERO;

        private LineItemTotals() {
        }

        @NonNull
        public static LineItemTotals forUS(@NonNull List<LineItemHelper.UsLineItem> work,
                                           boolean isLaborTaxExempt,
                                           double laborTaxRate1) {
            // Labor.
            BigDecimal laborSubtotal = BigDecimal.ZERO;
            BigDecimal laborTaxableSubtotal = BigDecimal.ZERO;
            for (UsLineItem laborLineItem : work) {
                // Each line is rounded to cents before it is summed. For example, 1.5 × 10.005 =
                // 15.0075 becomes 15.01, so the subtotal is a sum of rounded lines.
                BigDecimal itemSubtotal = laborLineItem.quantity
                        .multiply(laborLineItem.price)
                        .setScale(2, RoundingMode.HALF_UP);

                laborSubtotal = laborSubtotal.add(itemSubtotal);

                // A labor tax exemption keeps every line out of the taxable subtotal, whatever the
                // line's own flag says.
                if (laborLineItem.isTaxable && !isLaborTaxExempt) {
                    laborTaxableSubtotal = laborTaxableSubtotal.add(itemSubtotal);
                }
            }

            // Labor taxes.
            BigDecimal laborTaxes;
            if (!isLaborTaxExempt && laborTaxRate1 > 0) {
                // The percentage is fixed to four decimals and then divided exactly by 100, which
                // always terminates; for example, 8.25 becomes 0.082500. With a taxable subtotal
                // of 15.01, the tax is 1.238325, rounded to 1.24.
                BigDecimal laborTaxReate = BigDecimal.valueOf(laborTaxRate1)
                        .setScale(4, RoundingMode.HALF_UP)
                        .divide(new BigDecimal(100));

                laborTaxes = laborTaxableSubtotal.multiply(laborTaxReate)
                        .setScale(2, RoundingMode.HALF_UP);
            } else {
                laborTaxes = BigDecimal.ZERO;
            }

            // Totals.
            LineItemTotals totals = new LineItemTotals();
            totals.subTotal = laborSubtotal;
            totals.taxes = laborTaxes;
            // The subtotal includes non-taxable lines; only the tax is limited to taxable ones. In
            // the example, 15.01 + 1.24 gives 16.25.
            totals.total = laborSubtotal.add(laborTaxes);

            return totals;
        }

        @NonNull
        public static LineItemTotals forGlobal(@NonNull List<LineItemHelper.GlobalLineItem> work,
                                               int taxCalculationType) {
            BigDecimal subTotal = BigDecimal.ZERO;
            BigDecimal taxes = BigDecimal.ZERO;

            for (GlobalLineItem globalLineItem : work) {
                BigDecimal lineSubtotal = globalLineItem.price.multiply(globalLineItem.quantity)
                        .setScale(2, RoundingMode.HALF_UP);

                subTotal = subTotal.add(lineSubtotal);

                // For a given type, both branches compute the same tax. Type 0 adds tax on top of
                // the line, type 1 extracts the tax part from the line amount, and any other type
                // adds no tax.
                if (globalLineItem.isTaxIncludedInPrice) {
                    if (taxCalculationType == 0) {
                        // Type 0 example: a line of 100.00 at 0.20000 gives 20.00 of tax.
                        taxes = taxes.add(
                                lineSubtotal.multiply(globalLineItem.taxRate)
                                        .setScale(2, RoundingMode.HALF_UP));
                    } else if (taxCalculationType == 1) {
                        // Type 1 example: 100.00 / 1.20000 is 83.33 at two decimals, so the tax is
                        // 16.67, and the total stays at the subtotal.
                        taxes = taxes.add(
                                lineSubtotal.subtract(
                                        lineSubtotal.divide(globalLineItem.taxRate.add(BigDecimal.ONE),
                                                2,
                                                RoundingMode.HALF_UP)
                                )
                        );
                    }
                } else {
                    if (taxCalculationType == 0) {
                        taxes = taxes.add(
                                lineSubtotal.multiply(globalLineItem.taxRate)
                                        .setScale(2, RoundingMode.HALF_UP));
                    } else if (taxCalculationType == 1) {
                        taxes = taxes.add(
                                lineSubtotal.subtract(
                                        lineSubtotal.divide(globalLineItem.taxRate.add(BigDecimal.ONE),
                                                2,
                                                RoundingMode.HALF_UP))
                        );
                    }
                }
            }

            // Taxes are added on top of the subtotal only for calculation type 0
            BigDecimal total = taxCalculationType == 0
                    ? subTotal.add(taxes)
                    : subTotal;

            // Totals.
            LineItemTotals totals = new LineItemTotals();
            totals.subTotal = subTotal;
            totals.taxes = taxes;
            totals.total = total;
            return totals;
        }
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes 0.1000000
     * rather than a long binary expansion.
     */
    private static BigDecimal convert(double value) {
        return BigDecimal.valueOf(value).setScale(7, RoundingMode.HALF_UP);
    }

    /**
     * Mutates the given schedule item: the price is always written back, and under type 2 its tax
     * code and tax rate are cleared.
     */
    public static void convertPriceForTaxCalculationType(@NonNull ServiceScheduleItem scheduleItem,
                                                         int taxCalculationType) {
        BigDecimal price = scheduleItem.getPrice().setScale(7, RoundingMode.HALF_UP);
        // The tax-rate percentage becomes a multiplier at four decimals; for example, 20 gives
        // 1.2000.
        BigDecimal taxMultiplier = scheduleItem.getTaxRate()
                .setScale(4, RoundingMode.HALF_UP)
                .divide(new BigDecimal(100), 4, RoundingMode.HALF_UP)
                .add(BigDecimal.ONE);

        // For a tax-included price, type 0 strips the tax to cents, for example 120 / 1.2000 =
        // 100.00. Type 2 strips it at seven decimals and zeroes the tax, and type 1 leaves the
        // price as it is.
        if (scheduleItem.isTaxIncludedInPrice()) {
            if (taxCalculationType == 0) {
                price = price.divide(taxMultiplier, 2, RoundingMode.HALF_UP);
            } else if (taxCalculationType == 2) {
                price = price.divide(taxMultiplier, 7, RoundingMode.HALF_UP);
                scheduleItem.setTaxCodeId(0L);
                scheduleItem.setTaxRate(BigDecimal.ZERO);
            }
        } else if (taxCalculationType == 1) {
            // For a tax-excluded price under type 1, the tax is folded into the price; for
            // example, 100 × 1.2000 = 120.00.
            price = price.multiply(taxMultiplier).setScale(2, RoundingMode.HALF_UP);
        } else if (taxCalculationType == 2) {
            // Type 2 clears the tax on a tax-excluded item while its price stays the same.
            scheduleItem.setTaxCodeId(0L);
            scheduleItem.setTaxRate(BigDecimal.ZERO);
        }

        // The price is written back in every case, so prices left unchanged still come back
        // rescaled to seven decimals.
        scheduleItem.setPrice(price);
    }
}
