package com.lanritec.platform.indexer.engine.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * The whole modular indexing engine works on that model. The model constructs a MetaGraph of properties and types, so that they
 * can be accessible to those classes whose responsibility is to establish a path to indexing.
 * The model handles the typing which is explicit or implicitly derived.
 *
 *
 * It is a major building block for the whole engine and the complexity is coming from the fact that the flow of how clients (submitter)
 * interact with it is not entirely linear. For a submitter it might be easier to submit an inorganic object, like JsonNode, as otherwise
 * the model graph will be too much entangled with the contract of submission ( and that is easing up the process), however this leads to
 * a complexity of album graph transition which happens behind scenes, before going to the internals of the engine.
 *
 *  <br/>
 * The model is treated as immutable. The construction of it has two stages,
 * 1) early construction: this is done via a builder ( as one shot operation ), where we collect the properties and we do not do any kind of traversing
 * 2) late construction: this is done via the methods defined as late, and those allow for traversing the inheritance ( parent classes) and flatten or define FTS
 * exclusion if needed
 */
public class IndexableProperty {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String name;
    private final TypeHint typeHint;
    private final PlatformType platformType;
    private final ReferencedClass referencedClass;
    private final IndexablePropertyBag associatedBag;
    private final String generatorName;
    private final boolean fullTextSearchable;
    private final boolean indexWholePhrase;

    private IndexableProperty(final Builder builder) {
        this.name = builder.name;
        this.platformType = builder.platformType;
        this.typeHint = builder.typeHint;
        this.referencedClass = builder.referencedClass;
        this.generatorName = builder.generatorName;
        // The nested bag is built eagerly along with the property; null means the property has no
        // nested structure.
        this.associatedBag = null != builder.associatedBag ? builder.associatedBag.build() : null;
        this.fullTextSearchable = builder.fullTextSearchable;
        this.indexWholePhrase = builder.indexWholePhrase;


        // Types that need a reference must carry one, for example page types that need a
        // referenced class. The NO_REFERENCE sentinel is compared by identity.
        if (platformType.isReferenceNeeded() && ReferencedClass.NO_REFERENCE == referencedClass) {
            throw new IllegalArgumentException("The property '" + name + "' requires to have a referenced class due to its type.");
        }

    }


    public String getName() {
        return name;
    }

    public TypeHint getTypeHint() {
        return this.typeHint;
    }

    /**
     * Not all types are created equal. Some are just generated, or hinted .. (Alphanumerical “Mixed” property as example). But it still needs to retain
     * information that is a Platform property.
     *
     * @return boolean flagging that property is defined by Platform.
     */
    public boolean isPlatformType() {
        return typeHint == TypeHint.USE_PLATFORM_TYPE;
    }

    public boolean isGenerated() {
        // A property counts as generated exactly when a generator name is set.
        return !Objects.isNull(generatorName);
    }

    public Optional<String> getGeneratorName() {
        return Optional.ofNullable(generatorName);
    }

    public PlatformType getPlatformType() {
        return platformType;
    }

    public ReferencedClass getReferencedClass() {
        return referencedClass;
    }

    public Optional<IndexablePropertyBag> getAssociatedBag() {
        return Optional.ofNullable(associatedBag);
    }

    /**
     * Gives informing action when indexable property is the one that has skeleton structure behind. Otherwise does nothing.
     *
     * @param action to perform
     */
    public void ifAssociatedBag(BiConsumer<IndexableProperty, IndexablePropertyBag> action) {
        if(null != associatedBag) {
           action.accept(this, associatedBag);
        }
    }

    /**
     * Basic Visitor accepting, dispatched by the platform type of this property.
     *
     * @param visitor visitor to apply
     * @param <R> type of the visitor result
     * @return result of the visitor
     */
    public <R> R acceptType(TypeVisitor<R> visitor) {
        // The platform type picks which visit method to call, so every property type reaches
        // exactly one visitor method.
        return this.platformType.accept(visitor, this);
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("IndexableProperty")
                .append("{name='").append(name).append('\'')
                .append(", typeHint=").append(typeHint)
                .append(", platformType=").append(platformType)
                .append(", referencedClass='").append(referencedClass).append('\'')
                .append(", fullTextSearchable=").append(fullTextSearchable)
                .append(", indexWholePhrase=").append(indexWholePhrase)
                .append('}').toString();
    }

    public boolean fullTextSearchable() {
        return this.fullTextSearchable;
    }

    public boolean indexWholePhrase() {
        return this.indexWholePhrase;
    }

    public static Builder create(String name) {
        return new Builder(name);
    }

    /**
     * Early construction of a property. A property takes its type from the platform unless hinted
     * otherwise, refers to no class, and is full text searchable unless told otherwise.
     */
    public static class Builder {
        private final String name;
        private TypeHint typeHint = TypeHint.USE_PLATFORM_TYPE;
        private PlatformType platformType = PlatformType.TEXT;
        private ReferencedClass referencedClass = ReferencedClass.NO_REFERENCE;
        private IndexablePropertyBag.Builder associatedBag;
        private String generatorName;
        private boolean fullTextSearchable = true;
        private boolean indexWholePhrase;

        public Builder(String name) {
            this.name = Objects.requireNonNull(name);
        }

        public Builder typeHint(TypeHint typeHint) {
            this.typeHint = Objects.requireNonNull(typeHint);
            return this;
        }

        public Builder platformType(PlatformType platformType) {
            this.platformType = Objects.requireNonNull(platformType);
            return this;
        }

        public Builder referencedClass(ReferencedClass referencedClass) {
            this.referencedClass = Objects.requireNonNull(referencedClass);
            return this;
        }

        /**
         * The properties of the page(s) a page property holds.
         */
        public Builder associatedBag(IndexablePropertyBag.Builder associatedBag) {
            this.associatedBag = associatedBag;
            return this;
        }

        public Builder generatorName(String generatorName) {
            this.generatorName = generatorName;
            return this;
        }

        public Builder fullTextSearchable(boolean fullTextSearchable) {
            this.fullTextSearchable = fullTextSearchable;
            return this;
        }

        public Builder indexWholePhrase(boolean indexWholePhrase) {
            this.indexWholePhrase = indexWholePhrase;
            return this;
        }

        public IndexableProperty build() {
            return new IndexableProperty(this);
        }
    }




}
