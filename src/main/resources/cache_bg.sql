CREATE TABLE cached_task_events (id INTEGER PRIMARY KEY, name TEXT, status TEXT, hidden INTEGER, time INTEGER, num INTEGER, meta TEXT, ordering INTEGER, date TEXT, updated INTEGER);
