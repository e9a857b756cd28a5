/*
 * Maps an XML envelope holding a user lookup result into nested Java objects, using Simple XML
 * annotations and Lombok-generated accessors, builders and constructors. Parsing walks down
 * Envelope, Body, ObterUsuarioResponse, ObterUsuarioResult and Usuario, then into Usuario's lists
 * of Regionais, each holding a Regional whose list of Concessionarias each holds a Concessionaria.
 * The classes only hold data; nothing here reads or sends the XML.
 */
package calbebex.comission.keycloakspi.dtos;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-argument constructor lets the XML reader create each object before filling its fields,
 * while the builder and all-argument constructor serve code that builds instances directly.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Root(name = "Envelope", strict = false)
public class ObterUsuarioResponseDTO {
    /**
     * With strict set to false, elements the classes do not declare are skipped. With required set
     * to false, an absent element leaves its field null, so callers must check each level, from
     * body down to usuario, before reading it.
     */
    @Element(name = "Body", required = false)
    private Body body;

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Body", strict = false)
    public static class Body {
        @Element(name = "ObterUsuarioResponse", required = false)
        private ObterUsuarioResponse obterUsuarioResponse;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "ObterUsuarioResponse", strict = false)
    public static class ObterUsuarioResponse {
        @Element(name = "ObterUsuarioResult", required = false)
        private ObterUsuarioResult obterUsuarioResult;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "ObterUsuarioResult", strict = false)
    public static class ObterUsuarioResult {
        @Element(name = "Usuario", required = false)
        private Usuario usuario;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Usuario", strict = false)
    public static class Usuario {
        /**
         * Every value is kept as a String, so identifiers and document numbers keep their text as
         * sent, leading zeros included.
         */
        @Element(name = "ID", required = false)
        private String id;

        @Element(name = "Login", required = false)
        private String login;

        @Element(name = "NomeCompleto", required = false)
        private String nomeCompleto;

        @Element(name = "Chapa", required = false)
        private String chapa;

        @Element(name = "Email", required = false)
        private String email;

        @Element(name = "CpfCnpj", required = false)
        private String cpfCnpj;

        @Element(name = "DddContato", required = false)
        private String dddContato;

        @Element(name = "TelefoneContato", required = false)
        private String telefoneContato;

        @Element(name = "Departamento", required = false)
        private String departamento;

        /**
         * Inline means repeated Regionais elements sit directly inside Usuario with no wrapping
         * element. Each occurrence becomes one list entry, and if none appear the field stays
         * null.
         */
        @ElementList(name = "Regionais", inline = true, required = false)
        private List<Regionais> regionais;

        @Element(name = "TipoPessoaEnum", required = false)
        private String tipoPessoaEnum;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Regionais", strict = false)
    public static class Regionais {
        @Element(name = "Regional", required = false)
        private Regional regional;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Regional", strict = false)
    public static class Regional {
        @Element(name = "ID", required = false)
        private String id;

        @Element(name = "Nome", required = false)
        private String nome;

        /**
         * Inline like regionais: each Concessionarias element placed directly inside Regional adds
         * one entry, each wrapping a single Concessionaria.
         */
        @ElementList(name = "Concessionarias", inline = true, required = false)
        private List<Concessionarias> concessionarias;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Concessionarias", strict = false)
    public static class Concessionarias {
        @Element(name = "Concessionaria", required = false)
        private Concessionaria concessionaria;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Concessionaria", strict = false)
    public static class Concessionaria {
        /**
         * ID, Nome, Cnpj and CodigoMontadora are each optional, so any of them may be null on a
         * parsed Concessionaria.
         */
        @Element(name = "ID", required = false)
        private String id;

        @Element(name = "Nome", required = false)
        private String nome;

        @Element(name = "Cnpj", required = false)
        private String cnpj;

        @Element(name = "CodigoMontadora", required = false)
        private String codigoMontadora;
    }
}
