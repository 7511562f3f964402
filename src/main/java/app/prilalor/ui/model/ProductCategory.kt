package app.prilalor.ui.model

/**
 * One product category row, filled in by hand from the raw getProductCategories JSON and shown by
 * the category adapters. id stays a string because it is sent back as a form field.
 */
class ProductCategory {
    var id: String? = null
    var title: String? = null
    var image: String? = null
}
