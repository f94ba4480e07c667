/*
 * Contract for a style applied through a TextPrinterSpi: addToPrinter registers it with the
 * printer, start writes its opening output, and end writes its closing output and returns a flag.
 */
package com.alvefen.core.text.writer.style;

import com.alvefen.core.text.writer.spi.TextPrinterSpi;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public interface TextStyle {

	default void addToPrinter(@NonNull TextPrinterSpi spi) {
		spi.addStyle(this);
	}

	default @NonNull Object styleKey() {
		// Styles of the same concrete class share a key; each anonymous subclass has its own class
		// and so its own key.
		return getClass();
	}
	
	void start(@NonNull TextPrinterSpi spi);
	
	boolean end(@NonNull TextPrinterSpi spi);
	
	/**
	 * Shared style that writes nothing on start or end and returns true from end.
	 */
	@NonNull TextStyle noop = new TextStyle() {
		@SideEffectFree
		@Override
		public @NonNull String toString() {
			return "Style[noop]";
		}
		@Override
		public void start(@NonNull TextPrinterSpi spi) {/* noop */}
		@Override
		public boolean end(@NonNull TextPrinterSpi spi) {
			return true;
		}
	};
	
}
