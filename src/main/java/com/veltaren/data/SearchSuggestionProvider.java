package com.veltaren.data;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public SearchSuggestionProvider() {
        // The authority must match the provider's manifest entry; mode 1 stores one query line per
        // suggestion.
        setupSuggestions("com.veltaren.data.SearchSuggestionProvider", 1);
    }
}
