package app.core;

public interface Updatable {
	void update2();
}
