package function;

public interface ResultMapper {
    Object apply(Object object);
}
